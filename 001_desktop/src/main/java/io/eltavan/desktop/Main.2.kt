package io.eltavan.desktop

import androidx.compose.ui.window.application
import io.sentry.kotlin.multiplatform.Sentry
import io.eltavan.mse.MseLibrary
import io.eltavan.quickjs.QuickJsRuntime
import io.eltavan.settings.AppSettings
import io.eltavan.settings.anonymousDeviceId
import io.eltavan.settings.flow
import io.eltavan.telemetry.bindCrashReporting
import io.eltavan.telemetry.installSentryDesktopOsContext
import io.eltavan.telemetry.installSentryDeviceId
import io.eltavan.telemetry.installSentryRemoteTags
import io.eltavan.telemetry.shareLogTraceWithSentry
import io.eltavan.ui.IncomingLinks
import io.eltavan.ui.ensureAppLanguage
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener
import java.io.File
import java.io.IOException
import kmpcommon.log.Logger
import kmpcommon.uri.fileUri
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    if (isWindows()) WindowsAppId.claim(rootLogger.fork("app-id"))
    defaultLinuxSoftwareRendering()
    dataDirSetup.onSuccess { it.report(eltavanDataDir(), rootLogger.fork("data-dir")) }
    dataDirSetup.exceptionOrNull()?.let { failure ->
        dataDirUnusable(eltavanDataDir(), failure, rootLogger.fork("data-dir"))
        // Flush first: exitProcess ends the JVM without returning, so the failure must reach the
        // log before it.
        flushLogBeforeExit()
        exitProcess(1)
    }
    // Remove eltavan.log files left in the log directory. Start clean.
    File(eltavanDataDir(), "logs")
        .listFiles { file -> file.name.startsWith("eltavan.log") }
        ?.forEach(File::delete)
    // Files passed as launch arguments.
    val launchFiles = launchFileUris(args.toList())
    // One process on Windows, on Linux and in a dev workspace: a second launch hands its
    // command and files to the running one and exits before any window exists.
    val instance = if (isWindows() || isLinux() || DevInstance.workspace != null) {
        val command = InstanceCommand.of(args.toList())
        val instanceLog = rootLogger.fork("instance")
        val claim = try {
            SingleInstance.claim(eltavanDataDir(), command, launchFiles, instanceLog)
        } catch (cause: InstanceHandoffException) {
            // A running instance holds the lock but is not answering; don't start a second window.
            instanceLog.log(Logger.Level.ERROR, "another instance holds the lock but did not answer", cause)
            flushLogBeforeExit()
            // Returning from main ends the launch without ever starting the application.
            return
        } catch (cause: IOException) {
            instanceLog.log(Logger.Level.WARN, "single-instance setup failed, starting without it", cause)
            null
        }
        // Only a window-opening command may go on; a handed-over launch ends here.
        if (claim == InstanceClaim.HandedOver || command != InstanceCommand.Show) {
            flushLogBeforeExit()
            return
        }
        (claim as InstanceClaim.Owner?)?.instance
    } else null
    // Only the owning or standalone process reaches here, so launch files are queued exactly once,
    // before the window exists.
    IncomingFiles.open(launchFiles)
    useBundledMseNatives()
    // Publish the host's version information to the QuickJS runtime.
    QuickJsRuntime.setHostVersions(hostVersions())
    // Links and files the OS hands over are queued, and the window is asked to come forward.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
        // tryEmit does not suspend, so the OS callback thread is never held up waiting for the
        // window.
        Desktop.getDesktop().setOpenURIHandler { event ->
            IncomingLinks.open(event.uri.toString())
            showWindowRequests.tryEmit(Unit)
        }
    }
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
        Desktop.getDesktop().setOpenFileHandler { event ->
            IncomingFiles.open(event.files.map { fileUri(it.path).toString() })
            showWindowRequests.tryEmit(Unit)
        }
    }
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
        Desktop.getDesktop().addAppEventListener(AppReopenedListener { showWindowRequests.tryEmit(Unit) })
    }
    val appStore = AppStore.open(eltavanDataDir(), rootLogger.fork("app-store"))
    // The title-bar chrome follows the theme setting; crash reporting reads the same store.
    val settings = runBlocking {
        AppStoreSettings.open(appStore).also { store -> ensureAppLanguage(store) }
    }
    // Empty in this build, so crash reporting is not wired up.
    val crashDsn = "".takeIf(String::isNotEmpty)
    // Any theme value other than "light", including an unset or system value, gives dark chrome.
    val dark = settings.flow(AppSettings.theme).value != "light"
    applyWindowChrome(dark)
    if (crashDsn != null) {
        // The device id is read once, before crash reporting is bound, and reused by every init.
        val deviceId = runBlocking { anonymousDeviceId(settings) }
        // SupervisorJob keeps one failing child from cancelling the rest of the crash-reporting
        // scope.
        val crashScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        bindCrashReporting(crashScope, settings.flow(AppSettings.crashReports)) {
            Sentry.initWithPlatformOptions { configureSentry(it) }
            installSentryDeviceId(deviceId)
            installSentryDesktopOsContext()
            installSentryRemoteTags()
            shareLogTraceWithSentry()
        }
    }
    // Classify a failed media-library load so the window can show a specific problem
    // instead of a raw linkage error.
    val mediaFailure = MseLibrary.loadFailure
    val mediaProblem = mediaFailure?.let {
        classifyNativeLoadFailure(it, NativeComponent.Media, windowsPolicyMessages(rootLogger.fork("native-libs")))
    }
    // Set the window's WM_CLASS on Linux; a failure is only logged.
    if (isLinux()) {
        runCatching { applyLinuxWmClass() }.onFailure { cause ->
            rootLogger.fork("wm-class").log(Logger.Level.WARN, "dev workspace WM_CLASS not set", cause)
        }
    }
    application {
        mainContent(instance, settings, mediaFailure, mediaProblem, appStore, this)
    }
}
