/*
 * Starts the desktop player and builds everything it runs on. main() prepares the data directory
 * and logging, settles single-instance handoff, registers the OS link and file handlers and sets
 * the window chrome, then runs a Compose application. That application's window boots a cookie
 * session, and buildGraph turns it into an AppGraph, the set of services the UI reads. Shared
 * state sits in top-level values such as rootLogger, logStore, mainWindow, remoteConfig and the
 * lazy video objects, and in MutableState holders that are passed down and read through small read
 * and write helpers. Quitting always goes through quitApp, which hides the window before the
 * teardown runs.
 */
package io.eltavan.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sun.jna.Native
import io.eltavan.desktop.media.connectMediaSession
import io.eltavan.desktop.resources.Res as DesktopRes
import io.eltavan.desktop.resources.musicx8_logo_dock
import io.eltavan.desktop.update.DesktopAppUpdates
import io.eltavan.desktop.update.UpdateService
import io.eltavan.desktop.update.desktopArch
import io.eltavan.desktop.update.desktopPlatformKey
import io.eltavan.desktop.update.installerFor
import io.eltavan.dynamicengine.CacheStore
import io.eltavan.dynamicengine.DefaultJsSourceProvider
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.dynamicengine.desktopEngineCacheStore
import io.eltavan.dynamicengine.player.bindMseNativeLogs
import io.eltavan.imageloader.DiskScaledImageCache
import io.eltavan.imageloader.DiskVariantIndex
import io.eltavan.imageloader.ImageLoader
import io.eltavan.imageloader.ImageSourceCache
import io.eltavan.imageloader.defaultMemoryCacheBudget
import io.eltavan.imageloader.fileFetcher
import io.eltavan.imageloader.networkFetcher
import io.eltavan.logstore.DbLogger
import io.eltavan.logstore.LogStore
import io.eltavan.logstore.jvmLogDatabaseDriver
import io.eltavan.mediascanner.FfmpegMetadataExtractor
import io.eltavan.mediascanner.FileSystemDocumentsProvider
import io.eltavan.mediascanner.MediaScanner
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.mediastore.model.BucketDraft
import io.eltavan.mse.DesktopVideoSurface
import io.eltavan.mse.FileAvNative
import io.eltavan.mse.MseLibrary
import io.eltavan.mse.MseVideoSurface
import io.eltavan.player.PlaybackStatus
import io.eltavan.player.Player
import io.eltavan.player.YtEngine
import io.eltavan.player.mse.MsePlayer
import io.eltavan.quickjs.QuickJsRuntime
import io.eltavan.remoteconfig.HttpApiService
import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.remoteconfig.RemoteConfig
import io.eltavan.remoteconfig.RunningBundles
import io.eltavan.remoteconfig.StatUsage
import io.eltavan.settings.AppSettings
import io.eltavan.settings.anonymousDeviceId
import io.eltavan.settings.flow
import io.eltavan.telemetry.SentryLogger
import io.eltavan.telemetry.applyEltaVanTelemetry
import io.eltavan.telemetry.bindCrashReporting
import io.eltavan.telemetry.bindErrorPolicy
import io.eltavan.telemetry.bindSentryTags
import io.eltavan.telemetry.installErrorLogs
import io.eltavan.telemetry.installSentryDesktopOsContext
import io.eltavan.telemetry.installSentryDeviceId
import io.eltavan.telemetry.installSentryRemoteTags
import io.eltavan.telemetry.shareLogTraceWithSentry
import io.eltavan.ui.ActionIcon
import io.eltavan.ui.App
import io.eltavan.ui.AppGraph
import io.eltavan.ui.AppHttpClients
import io.eltavan.ui.CookieSignInScreen
import io.eltavan.ui.SessionCookie
import io.eltavan.ui.DesignPalette
import io.eltavan.ui.EltaVanTheme
import io.eltavan.ui.FolderWriteProblem
import io.eltavan.ui.GlobalShortcutActions
import io.eltavan.ui.IncomingLinks
import io.eltavan.ui.ScanResult
import io.eltavan.ui.VideoOverlayNative
import io.eltavan.ui.bundleConfig
import io.eltavan.ui.designPaletteFor
import io.eltavan.ui.ensureAppLanguage
import io.eltavan.ui.isDarkTheme
import io.eltavan.ui.loaderYoutubeArt
import io.eltavan.ui.mediaStoreArtFetcher
import io.eltavan.ui.playhistory.PlayHistoryStore
import io.eltavan.ui.playhistory.playHistoryJdbcDriver
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.cd_always_on_top
import io.eltavan.ui.resources.cd_close
import io.eltavan.ui.resources.cd_fullscreen
import io.eltavan.ui.resources.cd_maximize
import io.eltavan.ui.resources.cd_minimize
import io.eltavan.ui.resources.cd_restore_window
import io.eltavan.ui.resources.eltavan_logo
import io.eltavan.ui.resources.folder_picker_title
import io.eltavan.ui.resources.playlist_menu_backup
import io.eltavan.ui.resources.playlist_menu_restore
import io.eltavan.ui.showsPause
import io.eltavan.ui.sponsorblock.SqliteSponsorBlockStore
import io.eltavan.ui.sponsorblock.sponsorBlockJdbcDriver
import io.eltavan.ui.startupFailedMessage
import io.sentry.SentryOptions
import io.sentry.kotlin.multiplatform.Sentry
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Window
import java.awt.desktop.AppReopenedListener
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kmpcommon.log.Logger
import kmpcommon.log.TeeLogger
import kmpcommon.uri.Uri
import kmpcommon.uri.filePath
import kmpcommon.uri.fileUri
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kmphttp.KmpHttpClient
import kmphttp.create
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okio.FileSystem
import okio.Path.Companion.toPath
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Point eltavan-data at its final home before the logger below opens logs.db.
// A failure is kept as the result instead of stopping startup.
private val dataDirSetup = runCatching { prepareDataDir(eltavanDataDir()) }

/**
 * The console outlet. openLogStore also uses it on its own while logs.db is still opening or has
 * failed to open. It must stay declared above openLogStore and logStore, because top-level
 * initializers run in file order and the property would otherwise still be unset when they read
 * it.
 */
private val consoleLogger: Logger = SentryLogger()

/**
 * Returns a LogStore that is always usable. The normal path goes through openDatabase for logs.db
 * in the data directory. Any Exception on that path gives a store that holds lines only in memory
 * for this process.
 */
private fun openLogStore(): LogStore {
    val log = consoleLogger.fork("data-dir")
    return try {
        // The store is built on the path of the file that openDatabase hands to the lambda, not on
        // the File created here.
        openDatabase(File(eltavanDataDir(), "logs.db"), log) { LogStore(jvmLogDatabaseDriver(it.path)) }
    } catch (e: Exception) {
        // Report the failure on the console logger and fall back to an
        // in-memory store for the session.
        log.log(Logger.Level.WARN, "E92005 the app log (logs.db) did not open: lines are kept in memory only", e)
        // Lines written to this fallback are not in logs.db after exit. The console copy of each
        // line still goes out through rootLogger.
        LogStore(jvmLogDatabaseDriver(":memory:"))
    }
}

/**
 * Opened while the file's top-level values initialize, before main runs. rootLogger,
 * flushLogBeforeExit and quitApp's teardown all use this one instance.
 */
internal val logStore = openLogStore()

// The one logger the app writes to: logs.db and the console.
internal val rootLogger: Logger = TeeLogger(DbLogger(logStore), consoleLogger)
    .also(::bindMseNativeLogs) // the native MSE engine's logs get the same outlets

// Upper bound on the final log flush at exit.
private val LOG_FLUSH_TIMEOUT = 3.seconds

/**
 * The pause quitApp waits after hiding the window and clearing the queue, before it starts the
 * jump list cleanup, underlay disposal, log flush and lock release.
 */
private val QUIT_SAVE_DELAY = 500.milliseconds

// Blocks until the log is flushed or LOG_FLUSH_TIMEOUT runs out.
private fun flushLogBeforeExit() {
    // Blocks the calling thread, usually main just before exitProcess or return. The process can
    // then exit with logs.db flushed, or after at most LOG_FLUSH_TIMEOUT.
    runBlocking {
        // withTimeoutOrNull gives null on timeout instead of throwing, so a slow flush never stops
        // the exit path.
        withTimeoutOrNull(LOG_FLUSH_TIMEOUT) { logStore.flush() }
    }
}

// Path of the packaged executable for the Windows jump list; null elsewhere.
private val jumpListExe: String? = System.getProperty("jpackage.app-path")?.takeIf { isWindows }

/**
 * Asks the main window to come forward. The OS handlers in main call tryEmit, which never suspends
 * their thread. With no collector yet, or with one unread signal already buffered, a new signal is
 * dropped. Repeated requests all ask for the same thing.
 */
internal val showWindowRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
/** The remote config buildGraph made; read by the engine, player and update sources. */
@Volatile internal var remoteConfig: RemoteConfig? = null
/**
 * The last player-surface size in whole dp as (width, height), written by
 * desktopPlayerSurfaceResize. It stays null until the surface has had a positive size.
 */
internal var mseViewport: Pair<Int, Int>? = null
/**
 * When non-null, desktopPlayerSurfaceResize pushes each new viewport to this player as well as
 * storing it in mseViewport.
 */
internal var mseViewportPlayer: MsePlayer? = null

// The app's main window.
@Volatile internal var mainWindow: Frame? = null

// Remembered window geometry.
private val windowPrefsFile = File(eltavanDataDir(), "window.properties")
/**
 * Used on first run and whenever loadWindowPrefs finds a missing, unparsable or too-small saved
 * size.
 */
private val defaultWindowSize = DpSize(480.dp, 860.dp)

// Captures a feedback report off the caller's thread, on the IO dispatcher.
private val captureFeedbackReportAction: suspend (String, String) -> Unit = { subject, message ->
    withContext(Dispatchers.IO) {
        // Subject and message go out as one INFO line joined by a newline, under the "feedback"
        // fork. They reach logs.db and the console like any other line.
        rootLogger.fork("feedback").log(Logger.Level.INFO, "$subject\n$message", null)
    }
}

// The AWT window hosting the composition; null outside one.
internal val LocalAppWindow: ProvidableCompositionLocal<Window?> = staticCompositionLocalOf<Window?> { null }

/**
 * Guards wireVideoOnce so its callbacks and collector are installed once per process, however many
 * player surfaces mount.
 */
internal val videoWired = AtomicBoolean(false)
/**
 * The number of DesktopPlayerSurface instances currently composed. Each mount adds one and its
 * dispose takes one away. It is a plain Int changed only from composition effects.
 */
internal var surfaceMountCount = 0

/**
 * The order matters. The data directory and logging come first, then the single-instance decision
 * before any window exists, then the OS handlers, settings and chrome, and last the blocking
 * application loop.
 */
fun main(args: Array<String>) {
    // Runs before any AWT or Compose window is created.
    if (isWindows) WindowsAppId.claim(rootLogger.fork("app-id"))
    // Called before application {} so the render-API property is already set when the first window
    // is created.
    defaultLinuxSoftwareRendering()
    // dataDirSetup ran when the file initialized. Here its successful result reports to the
    // data-dir log.
    dataDirSetup.onSuccess { it.report(eltavanDataDir(), rootLogger.fork("data-dir")) }
    // A failed preparation is logged, the log is flushed and the process exits with status 1
    // before any window exists.
    dataDirSetup.exceptionOrNull()?.let { failure ->
        dataDirUnusable(eltavanDataDir(), failure, rootLogger.fork("data-dir"))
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
    val instance = if (isWindows || isLinux || DevInstance.workspace != null) {
        val command = InstanceCommand.of(args.toList())
        val instanceLog = rootLogger.fork("instance")
        // SingleInstance.claim either hands the command and files to a running instance
        // (HandedOver) or makes this process the Owner. IOException falls through to null, so
        // startup goes on with no lock.
        val claim = try {
            SingleInstance.claim(eltavanDataDir(), command, launchFiles, instanceLog)
        } catch (cause: InstanceHandoffException) {
            // A running instance holds the lock but is not answering; don't start a second window.
            instanceLog.log(Logger.Level.ERROR, "another instance holds the lock but did not answer", cause)
            flushLogBeforeExit()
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
    // Only the lock owner, or a process on a platform outside the single-instance branch, gets
    // here, so the launch files are queued in the process that will show them.
    IncomingFiles.open(launchFiles)
    // Runs before MseLibrary.loadFailure is read further down, so the loader can see
    // mse.native.dir when the resources dir bundles the library.
    useBundledMseNatives()
    // Publish the host's version information to the QuickJS runtime.
    QuickJsRuntime.setHostVersions(hostVersions())
    // Links and files the OS hands over are queued, and the window is asked to come forward.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
        // The handler runs on an AWT thread. It queues the link and then only signals the window,
        // leaving the window work to the collector of showWindowRequests.
        Desktop.getDesktop().setOpenURIHandler { event ->
            IncomingLinks.open(event.uri.toString())
            showWindowRequests.tryEmit(Unit)
        }
    }
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
        // Each file handed over by the OS becomes a file URI string before it is queued.
        Desktop.getDesktop().setOpenFileHandler { event ->
            IncomingFiles.open(event.files.map { fileUri(it.path).toString() })
            showWindowRequests.tryEmit(Unit)
        }
    }
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
        // A reopen event, such as the OS asking the app to come back, only asks the window to come
        // forward. Nothing is queued.
        Desktop.getDesktop().addAppEventListener(AppReopenedListener { showWindowRequests.tryEmit(Unit) })
    }
    // Opened in the data directory, which the earlier check found usable. Settings and the boot
    // flow both read this store.
    val appStore = AppStore.open(eltavanDataDir(), rootLogger.fork("app-store"))
    // The title-bar chrome follows the theme setting; crash reporting reads the same store.
    val settings = runBlocking {
        AppStoreSettings.open(appStore).also { store -> ensureAppLanguage(store) }
    }
    // Empty in this build, so crash reporting is not wired up.
    val crashDsn = "".takeIf(String::isNotEmpty)
    // Any stored theme other than "light" gives dark chrome here. No composition exists yet, so
    // the system dark flag that windowContent later uses is not consulted.
    val dark = settings.flow(AppSettings.theme).value != "light"
    // UIManager defaults are set before any Swing component is created, so the frames built later
    // pick up the ground colour from the start.
    applyWindowChrome(dark)
    if (crashDsn != null) {
        val deviceId = runBlocking { anonymousDeviceId(settings) }
        // A SupervisorJob keeps one failing child from cancelling the rest of this scope.
        val crashScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        bindCrashReporting(crashScope, settings.flow(AppSettings.crashReports)) {
            // configureSentry fills in the options. The installers that follow add device, OS,
            // remote-config and log-trace context to the client.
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
    // This is null both when the media library loaded and when classifyNativeLoadFailure does not
    // recognise the error. For example, an unrecognised LinkageError leaves mediaFailure set and
    // mediaProblem null, and boot then reports nothing for media.
    val mediaProblem = mediaFailure?.let {
        classifyNativeLoadFailure(it, NativeComponent.Media, windowsPolicyMessages(rootLogger.fork("native-libs")))
    }
    // Set the window's WM_CLASS on Linux; a failure is only logged.
    if (isLinux) {
        // A failure here is logged at WARN and startup goes on without the setting.
        runCatching { applyLinuxWmClass() }.onFailure { cause ->
            rootLogger.fork("wm-class").log(Logger.Level.WARN, "dev workspace WM_CLASS not set", cause)
        }
    }
    // application {} runs the composition loop and does not return until exitApplication, which
    // quitApp calls, ends it.
    application {
        applicationContent(instance, settings, mediaFailure, mediaProblem, appStore)
    }
}

private fun wireVideoOnce(scope: CoroutineScope) {
    // compareAndSet flips false to true atomically. Every later call returns here, so only the
    // first caller's scope hosts the mode collector.
    if (!videoWired.compareAndSet(false, true)) return
    // A mouse release reported by the native overlay pokes VideoOverlayNative on the EDT.
    FileAvNative.setOverlayMouse { id, _, _, _, _, _, _ ->
        if (id == MouseEvent.MOUSE_RELEASED) {
            SwingUtilities.invokeLater { VideoOverlayNative.poke() }
        }
    }
    // On Linux the CPU BGRA frames are published to Compose; no video panel is attached.
    if (isLinux) {
        // On Linux the BGRA frames go to ComposeVideoFrame and the function returns early.
        // onCpuFrame, the mode collector and the panel attachment are never set up, so
        // videoUnderlay is not driven from here.
        videoSurface.onCpuBgra = ComposeVideoFrame::publish
        return
    }
    // Everywhere else, each BGRA frame is converted by bgraToRgb into an image and handed to
    // videoPanel through showOnVideoPanel.
    videoSurface.onCpuBgra = { width, height, bgra -> showOnVideoPanel(bgraToRgb(width, height, bgra)) }
    // The first CPU frame marks video active on the underlay, on the EDT, and in NowPlayingState
    // right away. The mode collector below can later set both back to inactive.
    videoSurface.onCpuFrame = {
        javax.swing.SwingUtilities.invokeLater {
            videoUnderlay.setVideoActive(true)
        }
        io.eltavan.ui.NowPlayingState.isVideoActive = true
    }
    // Collected on Main for as long as the process runs. Hardware and Cpu modes count as active.
    // Any other mode hides the underlay on its hidden host and restores the idle background.
    scope.launch(Dispatchers.Main) {
        videoSurface.mode.collect { m ->
            val active = m is MseVideoMode.Hardware ||
                    m is MseVideoMode.Cpu
            videoUnderlay.setVideoActive(active)
            io.eltavan.ui.NowPlayingState.isVideoActive = active
            if (!active) {
                videoUnderlay.parkOnHiddenHost()
                // Restore idle background.
                io.eltavan.ui.VideoOverlayNative.restoreB2Ws()
            }
        }
    }
    // Attach the video panel to its underlay.
    videoUnderlay.attach(videoPanel)
}

/**
 * Marks where video belongs in the Compose layout. Off Linux the picture is drawn by videoPanel in
 * the separate underlay window, and this Box only reports its geometry so the underlay's hole can
 * match it. On Linux the frames are drawn inside the Box by ComposeVideoFrame.Layer. While the
 * window is being resized, a still frame stands in for live video.
 */
@Composable
private fun DesktopPlayerSurface(
    windowResizing: MutableStateFlow<Boolean>,
    playbackStatus: StateFlow<PlaybackStatus>,
    modifier: Modifier,
) {
    val status by playbackStatus.collectAsStateWithLifecycle()
    val resizing by windowResizing.collectAsStateWithLifecycle()

    // Uncovers the panel once playback wants to play and no resize is going on. This effect never
    // covers the panel, so pausing leaves it as it was.
    LaunchedEffect(status.playWhenReady, resizing) {
        if (status.playWhenReady && !resizing) {
            videoPanel.setCovered(false)
        }
    }

    val window = LocalAppWindow.current
    val density = LocalDensity.current
    var stillImage by remember { mutableStateOf<ImageBitmap?>(null) }
    // Not the composition's scope: the wiring runs once, so its mode collector must outlive this surface.
    val wireScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    // Keyed on Unit, so it runs once per time this surface enters composition.
    // desktopPlayerSurfaceMount returns the onDispose that undoes the mount count.
    DisposableEffect(Unit) {
        wireVideoOnce(wireScope)
        desktopPlayerSurfaceMount(this)
    }

    // While the window is being resized, show a captured still frame and cover the video panel.
    LaunchedEffect(resizing) {
        if (resizing) {
            // The still is captured before the panel is covered, so it shows the last visible
            // frame. A null capture leaves only the black box. On Linux the panel is still covered
            // even though the black box is not shown.
            stillImage = videoPanel.captureStill()?.toComposeImageBitmap()
            videoPanel.setCovered(true)
        } else {
            stillImage = null
            videoPanel.setCovered(false)
        }
    }

    Box(
        modifier = modifier
            .onSizeChanged {
                // Sizes arrive in pixels and are divided by density for metrics. For example,
                // 960×1600 px at density 2 is reported as 480×800.
                desktopPlayerSurfaceResize(density, it)
                RuntimeMetrics.updateCompositionSize(
                    it.width / density.density,
                    it.height / density.density,
                )
            }
            .onGloballyPositioned {
                // The underlay hole is needed only off Linux, where the video lives in a separate
                // native window.
                if (!isLinux) desktopPlayerSurfaceHole(window, density, it)
                val sz = it.size
                // window is null outside a LocalAppWindow provider. In that case the window
                // metrics are skipped and only the size callback above reports.
                window?.let { w ->
                    val logicalW = sz.width / density.density
                    val logicalH = sz.height / density.density
                    val windowW = w.width / density.density
                    val windowH = w.height / density.density
                    RuntimeMetrics.windowInfo("AWT", windowW, windowH, logicalW, logicalH)
                    RuntimeMetrics.updateCompositionAndWindowSize(logicalW, logicalH, windowW, windowH)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // On Linux this layer draws the frames published by wireVideoOnce.
        if (isLinux) ComposeVideoFrame.Layer()

        // The black backdrop and still image are shown only off Linux, only while resizing, and on
        // top of the hole where the covered panel sits.
        if (resizing && !isLinux) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                stillImage?.let { img ->
                    Image(
                        bitmap = img,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }

    // Clears both metric readings when the surface leaves composition, so a surface that is gone
    // never reports a stale size.
    DisposableEffect(Unit) {
        onDispose {
            RuntimeMetrics.updateCompositionSize(null, null)
            RuntimeMetrics.updateCompositionAndWindowSize(null, null, null, null)
        }
    }
}

/** Opens a folder picker and scans whatever was chosen. */
internal suspend fun scanPickedFolder(
    store: BetterMediaStore,
    onProgress: (Int) -> Unit,
): ScanResult? {
    // Null means the user changed their mind in the dialog. That is not an error.
    val folder = pickFolder() ?: return null
    // The absolute path is turned into a file URI, and the folder is scanned as a single root.
    val root = folder.absolutePath.fileUri()
    return scanUris(store, listOf(root), onProgress)
}

/**
 * Lets the user pick a folder and registers it as a bucket in the store.
 *
 * @return the stored address of the folder, or null if the picker was cancelled
 */
internal suspend fun pickAndRegisterFolder(store: BetterMediaStore): String? {
    // Cancelling returns null and leaves the store untouched.
    val folder = pickFolder() ?: return null
    val uri = folder.absolutePath.fileUri()
    // The folder's file name becomes the bucket label, and its file URI is what the caller gets
    // back.
    store.upsertBucket(BucketDraft(uri, folder.name))
    return uri.toString()
}

/**
 * Checks whether downloads can actually be written into this folder, by
 * creating and removing a test file in it.
 */
internal suspend fun probeDownloadFolder(folder: File): FolderWriteProblem? =
    withContext(Dispatchers.IO) {
        // Every log line from this probe carries the folder path as context.
        val log = rootLogger.fork("download-folder-probe", mapOf("folder" to folder.path))
        // A missing path or a plain file is reported as Missing before any file is created.
        if (!folder.isDirectory) return@withContext FolderWriteProblem.Missing

        // Creation failures map to a problem. AccessDeniedException gives NoPermission,
        // NoSuchFileException (the folder vanished after the check above) gives Missing, and any
        // other exception gives CannotCreateFiles. createTempFile picks a unique name, so probes
        // running at the same time do not clash.
        val probe =
            try {
                Files.createTempFile(folder.toPath(), ".eltavan-write-test", null)
            } catch (error: AccessDeniedException) {
                log.log(Logger.Level.WARN, "test file refused", error)
                return@withContext FolderWriteProblem.NoPermission
            } catch (error: NoSuchFileException) {
                log.log(Logger.Level.WARN, "folder gone", error)
                return@withContext FolderWriteProblem.Missing
            } catch (error: Exception) {
                log.log(Logger.Level.WARN, "test file not created", error)
                return@withContext FolderWriteProblem.CannotCreateFiles
            }

        try {
            // Writes one byte as well, because a folder that allows creating a file can still
            // refuse data. The same AccessDenied-to-NoPermission mapping applies, and a null
            // result means the folder passed.
            Files.write(probe, byteArrayOf(0))
            null
        } catch (error: AccessDeniedException) {
            log.log(Logger.Level.WARN, "test file not writable", error)
            FolderWriteProblem.NoPermission
        } catch (error: Exception) {
            log.log(Logger.Level.WARN, "test file not writable", error)
            FolderWriteProblem.CannotCreateFiles
        } finally {
            // Runs whether the write succeeded or not. A failed delete is only logged and never
            // changes the returned result.
            try {
                Files.deleteIfExists(probe)
            } catch (error: Exception) {
                log.log(Logger.Level.WARN, "test file left behind", error)
            }
        }
    }

/**
 * Re-scans whatever the library already knows about. When a specific folder is
 * given it re-scans just that one. Otherwise it re-scans every top-level folder.
 *
 * @param folderUri the folder to refresh, or null for the whole library
 */
internal suspend fun rescanKnownRoots(
    store: BetterMediaStore,
    folderUri: String?,
    onProgress: (Int) -> Unit,
): ScanResult {
    // With folderUri set, only that URI is scanned, whether or not it is a registered bucket.
    // Otherwise childBuckets(null) gives the top-level buckets, and an empty list returns
    // NoFolders before FFmpeg is looked up.
    val roots =
        if (folderUri != null) {
            listOf(Uri.parse(folderUri))
        } else {
            val buckets = store.childBuckets(null)
            if (buckets.isEmpty()) return ScanResult.NoFolders
            buckets.map { it.uri }
        }
    return scanUris(store, roots, onProgress)
}

/**
 * Scans roots one after another with one scanner and sums their results. Progress is cumulative:
 * after a first root finishes with 120 files, a second root reporting 30 gives onProgress(150). A
 * missing FFmpeg returns ExtractorMissing before any root is touched.
 */
private suspend fun scanUris(
    store: BetterMediaStore,
    roots: List<Uri>,
    onProgress: (Int) -> Unit,
): ScanResult {
    // Tags are read through FFmpeg; without it nothing can be scanned.
    val ffmpeg = resolveFfmpeg() ?: return ScanResult.ExtractorMissing

    // A fresh scanner is built per call, so each scan uses whichever FFmpeg resolveFfmpeg finds at
    // that moment.
    val scanner =
        MediaScanner.create(
            store,
            FileSystemDocumentsProvider(FileSystem.SYSTEM),
            FfmpegMetadataExtractor(FfmpegMetadataGetter(ffmpeg)),
        )

    var scanned = 0
    var added = 0
    var updated = 0
    var removed = 0
    var problems = 0

    for (root in roots) {
        // last() waits for the scan flow to finish and keeps its final emission as the root's
        // result. On an empty flow it throws NoSuchElementException.
        val result =
            scanner.scan(root)
                .onEach { progress -> onProgress(scanned + progress.scanned) }
                .last()

        // Each per-file error is logged at WARN with its URI and cause, and the scan carries on.
        // Only the count reaches the result.
        result.errors.forEach { problem ->
            rootLogger.fork("library-scan").log(
                Logger.Level.WARN,
                "scan error at ${problem.uri}",
                problem.cause,
            )
        }

        // scanned is updated after the root finishes, which is why onProgress above adds the
        // root's live count to it.
        scanned += result.scanned
        added += result.added
        updated += result.updated
        removed += result.deleted
        problems += result.errors.size
    }

    return ScanResult.Done(
        scanned,
        added,
        updated,
        removed,
        problems,
    )
}

/**
 * Read afresh on every call. MUSICX8_DATA_DIR wins when it is set and not blank, so a value of
 * spaces falls back to .musicx8 under the user's home.
 */
fun eltavanDataDir(): File =
    System.getenv("MUSICX8_DATA_DIR")
        ?.takeIf { it.isNotBlank() }
        ?.let(::File)
        ?: File(System.getProperty("user.home"), ".musicx8")

/**
 * A missing or unreadable file is swallowed by runCatching and gives empty Properties. Those yield
 * the default size and PlatformDefault position. For example, a saved 200×900 fails the width test
 * and becomes 480×860. A saved position off every screen becomes centred.
 */
private fun loadWindowPrefs(): Pair<DpSize, WindowPosition> {
    val p = Properties()
    runCatching { windowPrefsFile.inputStream().use(p::load) }
    val w = p.getProperty("width")?.toFloatOrNull()
    val h = p.getProperty("height")?.toFloatOrNull()
    // Sizes under 275×170 or missing values give the default size instead of a saved one.
    val size = if (w != null && h != null && w >= 275f && h >= 170f) DpSize(w.dp, h.dp) else defaultWindowSize
    val x = p.getProperty("x")?.toFloatOrNull()
    val y = p.getProperty("y")?.toFloatOrNull()
    val pos = if (x != null && y != null) {
        if (isOnScreen(x, y)) WindowPosition(x.dp, y.dp) else WindowPosition.Aligned(Alignment.Center)
    } else {
        WindowPosition.PlatformDefault
    }
    // The chosen size and position pass through linuxFloatingFrame before use.
    return linuxFloatingFrame(size, pos)
}

/**
 * True if a point just inside the window's top-left corner lies on a connected screen.
 * Assumed true when the screens can't be queried.
 */
private fun isOnScreen(x: Float, y: Float): Boolean = runCatching {
    // The test point is 100 units right of and 20 below the saved corner, with strict bounds. A
    // window saved at x = -90 on a screen starting at 0 tests x = 10 and passes.
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { device ->
        val b = device.defaultConfiguration.bounds
        x + 100 > b.x && x + 100 < b.x + b.width && y + 20 > b.y && y + 20 < b.y + b.height
    }
}.getOrDefault(true)

/**
 * Rewrites the whole file each time. Only a specified position writes x and y, so an aligned or
 * platform-default position is loaded back as PlatformDefault.
 */
internal fun saveWindowPrefs(size: DpSize, position: WindowPosition) {
    val p = Properties().apply {
        setProperty("width", size.width.value.toString())
        setProperty("height", size.height.value.toString())
        if (position.isSpecified) {
            setProperty("x", position.x.value.toString())
            setProperty("y", position.y.value.toString())
        }
    }
    // mkdirs covers a data directory that has been removed since startup. Any IOException is
    // logged and the old file, if any, may be left as it was.
    try {
        windowPrefsFile.parentFile?.mkdirs()
        windowPrefsFile.outputStream().use { p.store(it, null) }
    } catch (e: IOException) {
        rootLogger.fork("window").log(Logger.Level.WARN, "window prefs save failed", e)
    }
}

/**
 * AWT [FileDialog] (SAVE mode) parented to the main window.
 * Returns null on cancel.
 */
internal suspend fun pickSaveFile(suggestedName: String): File? {
    // getString is suspend, so resolve the localized title before switching to the main dispatcher.
    val title = getString(Res.string.playlist_menu_backup)
    // The dialog is built and shown on the Main dispatcher. A modal AWT dialog shown on the event
    // thread runs a nested event loop, so the UI keeps painting while this coroutine waits.
    return withContext(Dispatchers.Main) {
        val dialog = FileDialog(mainWindow, title, FileDialog.SAVE)
        dialog.file = suggestedName
        dialog.isVisible = true // blocks until the user picks or cancels
        // No extension is added, so the file is named exactly as the user typed it.
        val name = dialog.file ?: return@withContext null
        File(dialog.directory, name)
    }
}

/**
 * AWT [FileDialog] (LOAD mode) for picking a playlist backup to restore.
 * Offers only `.json` files; returns null on cancel.
 */
internal suspend fun pickOpenFile(): File? {
    // The title is resolved before switching dispatchers, the same way as in pickSaveFile.
    val title = getString(Res.string.playlist_menu_restore)
    return withContext(Dispatchers.Main) {
        val dialog = FileDialog(mainWindow, title, FileDialog.LOAD)
        dialog.setFilenameFilter { _, name -> name.endsWith(".json", ignoreCase = true) }
        dialog.isVisible = true // blocks until the user picks or cancels
        val name = dialog.file ?: return@withContext null
        File(dialog.directory, name)
    }
}

/**
 * Asks the user for a folder. Linux uses [LinuxFolderPicker], Windows uses the
 * native [WindowsFolderPicker] and falls back to AWT [java.awt.FileDialog] if it
 * fails; other platforms use the FileDialog directly.
 */
private suspend fun pickFolder(): java.io.File? {
    // The localized title is resolved first, because getString suspends and the pickers below take
    // a plain String.
    val title = org.jetbrains.compose.resources.getString(
        Res.string.folder_picker_title,
    )
    // Linux uses LinuxFolderPicker alone, and its result is returned as is with no fallback
    // dialog.
    if (desktopOsKey() == "linux") return LinuxFolderPicker.pick(mainWindow, title)
    if (desktopOsKey() == "windows") {
        // The native handle is read on Main. It is null when there is no main window, and the
        // picker then gets no owner.
        val owner = withContext(kotlinx.coroutines.Dispatchers.Main) {
            mainWindow?.let { Native.getComponentPointer(it) }
        }
        try {
            return WindowsFolderPicker.pick(owner, title)
        } catch (e: CancellationException) {
            throw e
        } catch (exc: Exception) {
            rootLogger.fork("folder-picker").log(
                Logger.Level.WARN,
                "native folder picker failed, using FileDialog",
                exc,
            )
        }
    }
    // Reached on macOS and after a failed Windows picker.
    return withContext(kotlinx.coroutines.Dispatchers.Main) {
        // While this property is set, the macOS FileDialog chooses folders instead of files.
        val key = "apple.awt.fileDialogForDirectories"
        // The property's previous value is saved and put back in finally, even if the dialog
        // throws. Other FileDialogs in the app then go back to picking files. A previous value of
        // null clears the key rather than leaving "true".
        val previous = System.getProperty(key)
        System.setProperty(key, "true")
        try {
            val dialog = java.awt.FileDialog(
                mainWindow,
                title,
                java.awt.FileDialog.LOAD,
            )
            dialog.isVisible = true
            // The dialog gives a null file on cancel, which returns null.
            dialog.file?.let { java.io.File(dialog.directory, it) }
        } finally {
            if (previous == null) System.clearProperty(key) else System.setProperty(key, previous)
        }
    }
}

/** Current desktop OS key: `macos`, `windows` or `linux`, parsed from `os.name`. */
public fun desktopOsKey(): String {
    // Locale.ROOT keeps the lowercasing independent of the user's locale.
    val os = System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    // The mac check must come before "win", because "darwin" contains "win". Any OS name matching
    // neither is treated as linux.
    return when {
        "mac" in os || "darwin" in os -> "macos"
        "win" in os -> "windows"
        else -> "linux"
    }
}

/**
 * Absolute path of an executable ffmpeg binary, or null if none is found.
 *
 * Resolution order, first hit wins:
 *   1. the `io.eltavan.ffmpeg` system property (only that path is tried when set),
 *      then the `ELTAVAN_FFMPEG` environment variable;
 *   2. the ffmpeg bundled in the packaged app's resources dir;
 *   3. the directories on `PATH`, then a few well-known install locations.
 */
public fun resolveFfmpeg(): String? {
    // A set property is final. If that path is not executable the function returns null at once,
    // without trying the env var or the other sources.
    System.getProperty("io.eltavan.ffmpeg")?.let { pinned ->
        return java.io.File(pinned).takeIf { it.canExecute() }?.absolutePath
    }
    // Unlike the property, a non-executable env path falls through to the next source. A hit is
    // returned as given, not made absolute.
    System.getenv("ELTAVAN_FFMPEG")?.let { pinned ->
        if (java.io.File(pinned).canExecute()) return pinned
    }
    packedFfmpeg()?.let { return it.absolutePath }
    val name = if ("win" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT))
        "ffmpeg.exe" else "ffmpeg"
    val pathDirs = (System.getenv("PATH") ?: "").split(java.io.File.pathSeparator)
    // These fixed directories are tried after every PATH entry. The sequence is lazy, so the
    // search stops at the first executable file.
    val homebrewDirs = listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin")
    return (pathDirs + homebrewDirs)
        .asSequence()
        .map { java.io.File(it, name) }
        .firstOrNull { it.canExecute() }
        ?.absolutePath
}

/**
 * os and osVersion are always present, as an empty string when os.version is missing. Screen
 * values come from the default screen in device pixels. For example, 1440×900 logical at scale 2.0
 * gives 2880×1800 and screenDensity 2.0. Headless runs and zero sizes leave out all three screen
 * keys.
 */
private fun hostVersions(): Map<String, Any> = buildMap {
    put("os", desktopOsKey())
    put("osVersion", System.getProperty("os.version") ?: "")
    if (!java.awt.GraphicsEnvironment.isHeadless()) {
        val config = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice.defaultConfiguration
        val scale = config.defaultTransform.scaleX
        val bounds = config.bounds
        if (bounds.width > 0 && bounds.height > 0 && scale > 0.0) {
            put("screenWidth", (bounds.width * scale).roundToInt())
            put("screenHeight", (bounds.height * scale).roundToInt())
            put("screenDensity", scale)
        }
    }
}

/**
 * When the packaged app's resources dir holds the MSE native library, points
 * the MSE loader at that dir.
 */
private fun useBundledMseNatives() {
    // Returns without a change when the app is not running from a packaged resources dir.
    val dir = System.getProperty("compose.application.resources.dir") ?: return
    // mapLibraryName gives the platform's file name for the library, so the check matches the file
    // the loader will look for.
    if (java.io.File(dir, System.mapLibraryName("mseffmpegjni")).isFile) {
        System.setProperty(
            "mse.native.dir",
            dir,
        )
    }
}

/** The ffmpeg bundled in the packaged app's resources dir, if it is executable. */
private fun packedFfmpeg(): java.io.File? {
    val dir = System.getProperty("compose.application.resources.dir") ?: return null
    val isWindows = "win" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    val name = if (isWindows) "ffmpeg.exe" else "ffmpeg"
    // Only the packaged resources dir is checked. A non-executable or absent file gives null.
    return java.io.File(dir, name).takeIf { it.canExecute() }
}

/**
 * Paints Swing's background keys ("control", panel, root pane and viewport) in
 * the window ground colour for the theme. On macOS it also sets the native
 * appearance to dark or light Aqua to match.
 */
private fun applyWindowChrome(dark: Boolean) {
    // hasAlpha keeps the ground colour's alpha channel when it is turned into an AWT colour.
    val ground = java.awt.Color(
        groundColorFor(dark).toArgb(), /* hasAlpha = */ true,
    )
    for (key in listOf("control", "Panel.background", "RootPane.background", "Viewport.background")) {
        javax.swing.UIManager.put(key, ground)
    }
    val isMac = "mac" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    // Other platforms stop after the Swing keys. The appearance property applies only on macOS.
    if (!isMac) return
    System.setProperty(
        "apple.awt.application.appearance",
        if (dark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua",
    )
}

/** On Linux, defaults Skiko to software rendering unless a render API was already chosen. */
private fun defaultLinuxSoftwareRendering() {
    // An explicit choice through either the env var or the system property is left alone, and so
    // is any non-Linux OS.
    val isLinux = "linux" in System.getProperty("os.name").lowercase(java.util.Locale.ROOT)
    if (!isLinux ||
        System.getenv("SKIKO_RENDER_API") != null ||
        System.getProperty("skiko.renderApi") != null
    ) return
    System.setProperty("skiko.renderApi", "SOFTWARE_FAST")
}

/**
 * Created on first use. Default lazy initialization is synchronized, so code on the event thread
 * and on coroutine threads that reach it first all get the same instance.
 */
internal val videoUnderlay: VideoUnderlay by lazy { VideoUnderlay() }
/**
 * One shared surface. wireVideoOnce sets its frame callbacks, desktopPlayerSurfaceResize sizes it,
 * and buildGraph hands it to the player and to MseVideoSurface.
 */
internal val videoSurface: DesktopVideoSurface by lazy { DesktopVideoSurface() }
/**
 * Built on first access; wireVideoOnce hands it the surface's CPU frames.
 */
internal val videoPanel: MseVideoPanel by lazy { MseVideoPanel() }

internal fun readAppResource(name: String): String {
    // The anonymous object gives this file's class loader. The leading slash makes the name
    // absolute from the classpath root. A missing resource throws IllegalStateException through
    // error().
    val input = object {}.javaClass.getResourceAsStream("/$name")
        ?: error("$name missing from app resources")
    // decodeToString reads the bytes as UTF-8.
    return input.readBytes().decodeToString()
}

@Composable
private fun WindowsCaptionButton(
    label: String,
    glyph: CaptionGlyph,
    ink: Color,
    onClick: () -> Unit
) {
    // One interaction source feeds both hoverable and clickable, so the hover tint and the clicks
    // come from the same pointer events.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val isClose = glyph == CaptionGlyph.Close
    // The close button switches its glyph to white only while hovered, against its own fixed hover
    // colour. Other buttons keep the bar ink and get the ink at 10% alpha behind them.
    val baseInk = if (isClose && hovered) Color.White else ink
    val hoverBg = when {
        !hovered -> Color.Transparent
        isClose -> Color(0xFFC42B1C)
        else -> ink.copy(alpha = 0.10f)
    }
    // The button is 46 dp wide and fills the bar's height. indication = null turns off the default
    // press effect, so only the hover tint shows.
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .background(hoverBg)
            .semantics { contentDescription = label }
            .hoverable(interactions)
            .clickable(interactions, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(10.dp)) { drawCaptionGlyph(glyph, baseInk) }
    }
}

/**
 * macOS-style traffic light: a colored dot that reveals its glyph on hover.
 */
@Composable
private fun MacTrafficLight(
    color: Color,
    label: String,
    glyph: TrafficGlyph,
    onClick: () -> Unit
) {
    // Hover state drives whether the glyph is drawn on the dot.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color)
            .drawWithContent {
                // The content is drawn first, so the glyph sits on top of the coloured dot.
                drawContent()
                if (hovered) drawTrafficGlyph(glyph)
            }
            .hoverable(interactions)
            .focusProperties { canFocus = false }
            .clickable(interactions, indication = null, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics { contentDescription = label },
    )
}

/**
 * Glyphs are measured from the centre of the 12 dp dot with a 1.2 dp round-capped stroke. Close is
 * an X with arms 2.2 dp each way, minimize a 6 dp horizontal bar, and fullscreen a 6 dp plus. At
 * density 2 the stroke is 2.4 px.
 */
private fun DrawScope.drawTrafficGlyph(glyph: TrafficGlyph) {
    val ink = Color(0x99000000)
    val stroke = 1.2.dp.toPx()
    val c = size.center

    // Draws a segment given as offsets from the center
    fun line(dx0: Float, dy0: Float, dx1: Float, dy1: Float) {
        drawLine(
            ink,
            Offset(c.x + dx0, c.y + dy0),
            Offset(c.x + dx1, c.y + dy1),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }

    when (glyph) {
        TrafficGlyph.Close -> {
            val s = 2.2.dp.toPx()
            line(-s, -s, s, s)
            line(s, -s, -s, s)
        }
        TrafficGlyph.Minimize -> {
            val s = 3.0.dp.toPx()
            line(-s, 0f, s, 0f)
        }
        TrafficGlyph.Fullscreen -> {
            val s = 3.0.dp.toPx()
            line(-s, 0f, s, 0f)
            line(0f, -s, 0f, s)
        }
    }
}

/** Centered status column shown while the app boots. */
@Composable
private fun Booting(content: @Composable () -> Unit) {
    // Fills the window with the theme background and centres its content vertically with 12 dp
    // between items.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * These helpers read state.value during composition, so a composable that calls them still
 * subscribes and recomposes when the value changes.
 */
private fun readAlwaysOnTop(alwaysOnTop: MutableState<Boolean>): Boolean = alwaysOnTop.value

private fun writeAlwaysOnTop(
    alwaysOnTop: MutableState<Boolean>,
    value: Boolean,
) {
    alwaysOnTop.value = value
}

/**
 * Boots the app: opens the session, then builds the graph — or reports why it can't.
 *
 * A media link failure ([mediaProblem], [mediaFailure]) does not stop the boot; it is only reported
 * once the graph has been built.
 *
 * @param mediaProblem a classified media link failure, or `null` if media linked cleanly.
 * @param mediaFailure the error behind [mediaProblem], if any.
 * @param open opens the session; a `null` result ends the boot without building the graph.
 */
suspend fun boot(
    settings: AppStoreSettings,
    mediaProblem: NativeLoadProblem?,
    mediaFailure: LinkageError?,
    instance: SingleInstance?,
    graph: MutableState<AppGraph?>,
    bootError: MutableState<String?>,
    bootProblem: MutableState<NativeLoadProblem?>,
    open: suspend () -> CookieSession?,
) {
    // Publishes into exactly one of graph, bootError or bootProblem, or into none of them.
    val log = rootLogger.fork("boot")
    try {
        // A null session returns with all three still null. The window's visibility test in
        // applicationContent then stays false unless another holder, such as lockedCookies, is
        // set.
        val session = open() ?: return

        // beforeRelaunch reaches the update path through buildGraph. It stops this instance's
        // listener before a relaunch.
        graph.value = buildGraph(settings, session, mediaProblem, beforeRelaunch = { stopInstanceListening(instance) })
    } catch (c: CancellationException) {
        // Cancellation is rethrown so a cancelled boot is not shown as a startup error.
        throw c
    } catch (t: Throwable) {
        // A recognised native-load problem gets its own screen and is reported; anything else is a
        // plain boot error.
        val problem = classifyNativeLoadFailure(t, NativeComponent.Engine, windowsPolicyMessages(log))
        if (problem != null) {
            bootProblem.value = problem
            reportNativeLoadProblem(problem, NativeComponent.Engine, t, settings, 36, log)
        } else {
            log.captureError(t)
            bootError.value = t.message ?: t.toString()
        }
        // Returning here skips the media report. When both the engine and media fail, only the
        // engine problem is reported.
        return
    }
    // The graph is built even when media can't link; the media problem is reported afterwards.
    if (mediaProblem != null && mediaFailure != null) {
        reportNativeLoadProblem(mediaProblem, NativeComponent.Media, mediaFailure, settings, 36, log)
    }
}

/** Whether the shortcuts help is open. */
private fun readShortcutsHelpOpen(shortcutsHelpOpen: MutableState<Boolean>): Boolean = shortcutsHelpOpen.value

private fun writeShortcutsHelpOpen(
    shortcutsHelpOpen: MutableState<Boolean>,
    value: Boolean,
) {
    shortcutsHelpOpen.value = value
}

private fun readThemePref(themePref: State<String>): String = themePref.value

private fun readAccentPref(accentPref: State<String>): String = accentPref.value

internal fun readGraph(graphDelegate: State<AppGraph?>) = graphDelegate.value

private fun writeGraph(graphDelegate: MutableState<AppGraph?>, graph: AppGraph?) {
    graphDelegate.value = graph
}

private fun readBootError(bootErrorDelegate: State<String?>) = bootErrorDelegate.value

private fun writeBootError(bootErrorDelegate: MutableState<String?>, value: String?) {
    bootErrorDelegate.value = value
}

private fun readBootProblem(bootProblemDelegate: State<NativeLoadProblem?>) = bootProblemDelegate.value

private fun writeBootProblem(bootProblemDelegate: MutableState<NativeLoadProblem?>, problem: NativeLoadProblem?) {
    bootProblemDelegate.value = problem
}

private fun readLockedCookies(lockedCookiesDelegate: State<CookieStoreOpen.Locked?>) = lockedCookiesDelegate.value

internal fun writeLockedCookies(lockedCookiesDelegate: MutableState<CookieStoreOpen.Locked?>, locked: CookieStoreOpen.Locked?) {
    lockedCookiesDelegate.value = locked
}

internal fun readWindowVisible(windowVisibleDelegate: State<Boolean>) = windowVisibleDelegate.value

internal fun writeWindowVisible(windowVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    windowVisibleDelegate.value = value
}

internal fun readQuitting(quittingDelegate: State<Boolean>) = quittingDelegate.value

private fun writeQuitting(quittingDelegate: MutableState<Boolean>, value: Boolean) {
    quittingDelegate.value = value
}

/**
 * Runs at most once. It saves geometry, stops taking instance requests, hides the window and
 * clears the queue right away, and the rest of the teardown waits in quitScope. Both the window
 * close path and the tray or dock menu's quit call it.
 */
internal fun quitApp(
    frame: DesktopFrame,
    quitScope: CoroutineScope,
    quittingDelegate: MutableState<Boolean>,
    instance: SingleInstance?,
    windowVisibleDelegate: MutableState<Boolean>,
    graphDelegate: MutableState<AppGraph?>,
    application: ApplicationScope,
) {
    // A second call from the tray, the close button or an instance request returns here without
    // doing anything.
    if (readQuitting(quittingDelegate)) return
    writeQuitting(quittingDelegate, true)
    // Fullscreen geometry is not saved, so the next launch gets the last windowed size and
    // position.
    if (!frame.fullscreen) saveWindowPrefs(frame.persistSize(), frame.persistPosition())
    // The instance listener stops first, so a second launch arriving during teardown is no longer
    // taken in.
    stopInstanceListening(instance)
    writeWindowVisible(windowVisibleDelegate, false)
    readGraph(graphDelegate)?.player?.clearQueue()
    // The teardown order is the jump list, the underlay, a log flush bounded by LOG_FLUSH_TIMEOUT,
    // and then the instance lock. exitApplication runs even when the release throws IOException.
    quitScope.launch {
        delay(QUIT_SAVE_DELAY)
        if (jumpListExe != null) {
            withContext(WindowsJumpList.dispatcher) { WindowsJumpList.cleanup() }
        }
        videoUnderlay.dispose()
        withTimeoutOrNull(LOG_FLUSH_TIMEOUT) {
            flushLogs()
        }
        try {
            instance?.release()
        } catch (e: IOException) {
            rootLogger.fork("instance").log(Logger.Level.WARN, "instance release failed", e)
        }
        application.exitApplication()
    }
}

private fun readMiniOpen(miniOpenDelegate: State<Boolean>) = miniOpenDelegate.value

internal fun writeMiniOpen(miniOpenDelegate: MutableState<Boolean>, value: Boolean) {
    miniOpenDelegate.value = value
}

private fun readMiniAnchor(miniAnchorDelegate: State<Point?>) = miniAnchorDelegate.value

private fun writeMiniAnchor(miniAnchorDelegate: MutableState<Point?>, point: Point?) {
    miniAnchorDelegate.value = point
}

internal fun readQueueNotEmpty(queueNotEmptyDelegate: State<Boolean>) = queueNotEmptyDelegate.value

internal fun writeQueueNotEmpty(queueNotEmptyDelegate: MutableState<Boolean>, value: Boolean) {
    queueNotEmptyDelegate.value = value
}

/**
 * A null instance does nothing. An IOException is logged at WARN and not rethrown, so the quit and
 * relaunch paths always carry on.
 */
private fun stopInstanceListening(instance: SingleInstance?) {
    try {
        instance?.stopListening()
    } catch (e: IOException) {
        rootLogger.fork("instance").log(Logger.Level.WARN, "instance stop listening failed", e)
    }
}

private fun readPlaybackStatus(statusDelegate: State<PlaybackStatus>) = statusDelegate.value

private fun readWindowResizingNow(windowResizingNowDelegate: State<Boolean>) = windowResizingNowDelegate.value

private fun readStill(stillDelegate: State<ImageBitmap?>) = stillDelegate.value

private fun writeStill(stillDelegate: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    stillDelegate.value = bitmap
}

private fun isHoveredCaption(hoveredDelegate: State<Boolean>) = hoveredDelegate.value

private fun isHoveredTrafficLight(hoveredDelegate: State<Boolean>) = hoveredDelegate.value

private fun drawTrafficGlyphLine(
    drawScope: DrawScope,
    ink: Color,
    c: Offset,
    stroke: Float,
    dx0: Float,
    dy0: Float,
    dx1: Float,
    dy1: Float,
) {
    drawScope.drawLine(ink, Offset(c.x + dx0, c.y + dy0), Offset(c.x + dx1, c.y + dy1), stroke, cap = StrokeCap.Round)
}

private fun openLogStoreFor(file: File) = LogStore(jvmLogDatabaseDriver(file.path))

/**
 * applyEltaVanTelemetry runs first. The three assignments after it override any values it set for
 * those fields.
 */
private fun configureSentry(options: SentryOptions) {
    applyEltaVanTelemetry(options)
    options.dsn = ""
    options.release = "eltavan-desktop@1.4.1+e424d43026"
    options.environment = "production"
}

/**
 * Each toast runs in its own coroutine, so a key handler calling this returns at once.
 */
private fun volumeToast(volumeToastScope: kotlinx.coroutines.CoroutineScope, volume: Float) {
    volumeToastScope.launch { showVolumeMessage(volume) }
}

/**
 * The native callback may arrive on any thread, so the frame update is moved onto the AWT event
 * thread.
 */
private fun notifyNativeFullscreen(frame: DesktopFrame, on: Boolean) {
    SwingUtilities.invokeLater { frame.onNativeFullscreen(on) }
}

private fun setupFrameEffect(
    frame: DesktopFrame,
    window: FrameWindowScope,
    mediaFailure: LinkageError?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // mainWindow becomes this window, so FileDialogs and the native folder picker are parented to
    // it.
    frame.setHost(window.window)
    mainWindow = window.window
    // The fullscreen hooks are installed only when the media library loaded, and the dispose below
    // removes them under the same condition.
    if (mediaFailure == null) {
        FileAvNative.setOnFullScreen { on -> notifyNativeFullscreen(frame, on) }
        SwingUtilities.invokeLater { FileAvNative.prepareFullscreen(window.window) }
    }
    return scope.onDispose {
        if (mediaFailure == null) {
            FileAvNative.setOnFullScreen(null)
        }
        // The field is cleared only if it still points at this window, so a newer window that has
        // already taken it keeps it.
        if (mainWindow === window.window) mainWindow = null
    }
}

private fun setupShortcutsHelpEffect(
    shortcutsHelpOpen: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Installed as a global so a shortcut handler anywhere can flip the help state. Clearing it on
    // dispose makes the shortcut a no-op once this window is gone.
    GlobalShortcutActions.toggleShortcutsHelp = {
        val open = !readShortcutsHelpOpen(shortcutsHelpOpen)
        writeShortcutsHelpOpen(shortcutsHelpOpen, open)
    }
    return scope.onDispose {
        GlobalShortcutActions.toggleShortcutsHelp = null
    }
}

// The main window's content: the title bar, the window controls, the shortcuts overlay and the
// app body.
@Composable
private fun FrameWindowScope.mainWindowContent(
    frame: DesktopFrame,
    windowScope: FrameWindowScope,
    mediaFailure: LinkageError?,
    palette: DesignPalette,
    frameBorder: Color,
    graphState: MutableState<AppGraph?>,
    settings: AppStoreSettings,
    mediaProblem: NativeLoadProblem?,
    instance: SingleInstance?,
    appStore: AppStore,
    darkBar: Boolean,
    closeApp: () -> Unit,
    lockedCookies: MutableState<CookieStoreOpen.Locked?>,
    bootError: MutableState<String?>,
    bootProblem: MutableState<NativeLoadProblem?>,
) {
    // The graph is read here for EscapeCascade, and read again below as g for the resize effects.
    val graph = readGraph(graphState)

    // Escape handling for the now-playing view and the frame.
    EscapeCascade(graph?.pip?.nowPlayingOpen, frame)

    // Keyed on the AWT window, so a replaced window gets its own frame host and fullscreen hooks,
    // and the old ones are torn down.
    DisposableEffect(windowScope.window) { setupFrameEffect(frame, windowScope, mediaFailure, this) }

    // Cheat sheet open state; kept per session.
    val shortcutsHelpOpen = remember { mutableStateOf(false) }
    DisposableEffect(Unit) { setupShortcutsHelpEffect(shortcutsHelpOpen, this) }
    // The help dialog is composed only while the flag is set, with the same palette as the body.
    if (readShortcutsHelpOpen(shortcutsHelpOpen)) {
        EltaVanTheme(palette) { shortcutsHelpContent(shortcutsHelpOpen) }
    }

    // A thin border outlines the window except in fullscreen.
    val rootFocusManager = LocalFocusManager.current
    // The arrow-key handler is rebuilt only when the focus manager changes. It runs after children
    // that did not consume the key.
    Column(
        Modifier
            .fillMaxSize()
            .let { if (frame.fullscreen) it else it.border(1.dp, frameBorder) }
            // Root-level key handling for the window.
            .onKeyEvent(remember(rootFocusManager) { FocusArrowKeyHandler(rootFocusManager) }),
    ) {
        // Fullscreen has no title bar.
        if (!frame.fullscreen) {
            // The bar is 36 dp high. A double tap anywhere on it toggles the frame's zoom through
            // handleDoubleTapZoom.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(palette.surfaceElevated)
                    .pointerInput(Unit) { handleDoubleTapZoom(frame) },
            ) {
                // The whole bar drags the window.
                WindowDraggableArea(Modifier.fillMaxSize()) {}

                val dark = darkBar
                // Ink is white on a dark bar and the palette's strong ink otherwise.
                val barInk = if (dark) Color.White else palette.inkStrong

                // Always-on-top pin state, seeded from the window.
                val onTop = remember { mutableStateOf(windowScope.window.isAlwaysOnTop) }
                // Keyed on the pin value, so the first composition and every toggle apply it to
                // both the window and the underlay.
                LaunchedEffect(readAlwaysOnTop(onTop)) { applyAlwaysOnTop(windowScope, onTop) }
                val pinButton: @Composable (Modifier) -> Unit =
                    { mod -> alwaysOnTopAction(palette, dark, onTop, mod) }

                // Every platform other than Windows, Linux included, gets the traffic-light layout
                // below.
                if (isWindows) {
                    // Windows: title + native-like caption buttons on the right.
                    Text(
                        DevInstance.appTitle,
                        Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                        color = barInk,
                        fontSize = 12.sp,
                    )
                    Row(
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        pinButton(Modifier.padding(end = 6.dp))
                        // Minimize sets the AWT extended state directly and does not go through
                        // the frame.
                        WindowsCaptionButton(stringResource(Res.string.cd_minimize), CaptionGlyph.Minimize, barInk) {
                            windowScope.window.extendedState = Frame.ICONIFIED
                        }
                        // The label and glyph follow frame.zoomed, so the button offers restore
                        // while zoomed and maximize otherwise.
                        WindowsCaptionButton(
                            stringResource(
                                if (frame.zoomed) {
                                    Res.string.cd_restore_window
                                } else {
                                    Res.string.cd_maximize
                                },
                            ),
                            if (frame.zoomed) CaptionGlyph.Restore else CaptionGlyph.Maximize,
                            barInk,
                        ) {
                            frame.toggleZoom()
                        }
                        // Close uses closeApp, which hides the window when the queue has items and
                        // quits otherwise.
                        WindowsCaptionButton(stringResource(Res.string.cd_close), CaptionGlyph.Close, barInk, closeApp)
                    }
                } else {
                    // macOS: floating traffic lights at the left edge, centered title.
                    Row(
                        Modifier.align(Alignment.CenterStart).padding(start = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot colours are fixed values and do not follow the theme.
                        MacTrafficLight(Color(0xFFFF5F57), stringResource(Res.string.cd_close), TrafficGlyph.Close, closeApp)
                        MacTrafficLight(
                            Color(0xFFFEBC2E),
                            stringResource(Res.string.cd_minimize),
                            TrafficGlyph.Minimize,
                        ) {
                            windowScope.window.extendedState = Frame.ICONIFIED
                        }
                        MacTrafficLight(
                            Color(0xFF28C840),
                            stringResource(Res.string.cd_fullscreen),
                            TrafficGlyph.Fullscreen,
                        ) {
                            // The green dot toggles fullscreen, unlike the Windows maximize button
                            // and the bar's double tap, which toggle zoom.
                            frame.toggleFullscreen()
                        }
                    }
                    // The title takes the middle half of the bar and ends with an ellipsis on one
                    // line, so it never runs under the dots or the pin.
                    Text(
                        DevInstance.appTitle,
                        Modifier.align(Alignment.Center).fillMaxWidth(0.5f),
                        color = barInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The pin goes at the right end on this layout, and before the caption buttons
                    // on Windows.
                    pinButton(Modifier.align(Alignment.CenterEnd).padding(end = 6.dp))
                }
            }
        }

        val g = readGraph(graphState)
        // One slot with DROP_OLDEST means emits never suspend the resize listener. A burst of
        // resize events collapses to at most one pending pulse.
        val resizePulse = remember {
            MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        }
        // Keyed on the window only, so the underlay's owner and stacking listener are set up once
        // per AWT window.
        DisposableEffect(windowScope.window) { windowStackEffect(windowScope, this) }
        // Re-registered whenever the graph changes. With no graph, windowResizeEffect installs no
        // listener.
        DisposableEffect(windowScope.window, g) { windowResizeEffect(g, windowScope, resizePulse, this) }
        LaunchedEffect(g) { settleWindowResize(g, resizePulse) }

        // Start the bootstrap once.
        val bootScope = rememberCoroutineScope()
        // Keyed on Unit, so the boot starts once per composition of this content.
        LaunchedEffect(Unit) {
            launchBoot(
                appStore,
                lockedCookies,
                settings,
                mediaProblem,
                mediaFailure,
                instance,
                graphState,
                bootError,
                bootProblem,
            )
        }

        // The body takes all the height left under the title bar, or the whole window in
        // fullscreen.
        Box(Modifier.weight(1f)) {
            EltaVanTheme(palette) {
                bootContent(bootScope, settings, mediaProblem, instance, mediaFailure, bootError, bootProblem, graphState, lockedCookies)
            }
        }
    }
}

// Application content: main window, tray icon, dock menu, Jump List and mini player.
@Composable
private fun ApplicationScope.applicationContent(instance: SingleInstance?, settings: AppStoreSettings, mediaFailure: LinkageError?, mediaProblem: NativeLoadProblem?, appStore: AppStore) {
    // Keyed on the painter, so the dock icon is set again only if the resource changes.
    val dockPainter = painterResource(DesktopRes.drawable.musicx8_logo_dock)
    androidx.compose.runtime.LaunchedEffect(dockPainter) { setDockIcon(dockPainter) }
    if (isLinux) {
        val logo = painterResource(DesktopRes.drawable.musicx8_logo_dock)
        // On Linux the same logo is used to install the desktop entry.
        androidx.compose.runtime.LaunchedEffect(logo) { installDesktopEntry(logo) }
    }

    val graph = remember { mutableStateOf<AppGraph?>(null) }
    val bootError = remember { mutableStateOf<String?>(null) }
    val bootProblem = remember { mutableStateOf<NativeLoadProblem?>(null) }
    val lockedCookies = remember { mutableStateOf<CookieStoreOpen.Locked?>(null) }
    // Starts true. Both the visibility test of Window and the tray logic read this flag.
    val windowVisible = remember { mutableStateOf(true) }
    // The prefs are read once per composition. The same snapshot seeds the window state and
    // DesktopFrame, so both start from the same size and position.
    val prefsSnapshot = remember { loadWindowPrefs() }
    val windowState = rememberWindowState(
        size = prefsSnapshot.first,
        position = prefsSnapshot.second,
    )
    val frame = remember { DesktopFrame(windowState, prefsSnapshot.first, prefsSnapshot.second) }
    val quitScope = rememberCoroutineScope()
    val quitting = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(windowState) { observeWindowSize(windowState, frame) }
    androidx.compose.runtime.LaunchedEffect(Unit) { handleShowWindowRequests(windowState, windowVisible) }
    androidx.compose.runtime.LaunchedEffect(readWindowVisible(windowVisible), windowState.isMinimized) {
        while (true) {
            if (!windowState.isMinimized && readWindowVisible(windowVisible)) writeWindowVisible(windowVisible, true)
            kotlinx.coroutines.delay(500)
        }
    }
    // The PiP state and the underlay are re-evaluated whenever the graph appears or changes, or
    // the window is hidden, shown, minimized or restored.
    androidx.compose.runtime.LaunchedEffect(readGraph(graph), readWindowVisible(windowVisible), windowState.isMinimized) {
        updatePipVisibility(windowState, graph, windowVisible)
        updateVideoUnderlay(windowState, windowVisible)
    }
    val volumeToastScope = rememberCoroutineScope()
    // Handed to the arrow shortcuts, so volume changes show a toast without the handler holding a
    // scope.
    val showVolume: (Float) -> Unit = { level -> volumeToast(volumeToastScope, level) }
    val appTitle = DevInstance.appTitle
    Window(
        onCloseRequest = { val q = readGraph(graph)?.player?.queue?.value?.items; if (q != null && q.isNotEmpty()) writeWindowVisible(windowVisible, false) else quitApp(frame, quitScope, quitting, instance, windowVisible, graph, this) },
        state = windowState,
        visible = readWindowVisible(windowVisible) && (readGraph(graph) != null || bootError.value != null || bootProblem.value != null || lockedCookies.value != null),
        title = appTitle,
        icon = painterResource(Res.drawable.eltavan_logo),
        undecorated = true,
        transparent = true,
        onPreviewKeyEvent = { GlobalKeyHandler(frame, graph)(it) },
        onKeyEvent = { ArrowShortcutHandler(showVolume, graph)(it) },
    ) {
        windowContent(frame, instance, quitScope, this@applicationContent, settings, graph, windowVisible, mediaFailure, mediaProblem, appStore, lockedCookies, bootError, bootProblem, quitting)
    }

    val miniOpen = remember { mutableStateOf(false) }
    val miniAnchor = remember { mutableStateOf<Point?>(null) }
    val queueNotEmpty = remember { mutableStateOf(false) }
    // Mirrors whether the queue has items for as long as this graph lasts. A null graph clears the
    // flag and closes the mini player.
    androidx.compose.runtime.LaunchedEffect(readGraph(graph)) {
        val q = readGraph(graph)?.player?.queue
        if (q == null) { queueNotEmpty.value = false; writeMiniOpen(miniOpen, false); return@LaunchedEffect }
        queueNotEmpty.value = q.value.items.isNotEmpty()
        q.collect { st ->
            queueNotEmpty.value = st.items.isNotEmpty()
            if (st.items.isEmpty()) writeMiniOpen(miniOpen, false)   // an emptied queue closes the mini player
        }
    }
    // Read during composition, so the menu's play or pause label recomposes with the player
    // status. It is false while there is no graph.
    val playing = readGraph(graph)?.player?.status?.collectAsState()?.value?.let { showsPause(it) } ?: false
    // One player menu: the dock menu on macOS, the tray icon's menu elsewhere.
    val queueIsNotEmpty = queueNotEmpty.value
    val canShowMenu = isMac || java.awt.SystemTray.isSupported()
    // The menu actions read the graph when invoked, not when the menu is built, so they act on
    // whatever graph exists at click time.
    val playerMenu = rememberPlayerMenu(playing = playing, queueNotEmpty = queueIsNotEmpty, canShowMenu = canShowMenu, togglePlay = { readGraph(graph)?.player?.togglePlay() }, clearQueue = { writeMiniOpen(miniOpen, false); readGraph(graph)?.player?.clearQueue() }, quit = { quitApp(frame, quitScope, quitting, instance, windowVisible, graph, this) })
    if (isMac) DockMenu(menu = playerMenu)
    // Taskbar Jump List with the player actions, while not quitting.
    val jumpDir = jumpListExe
    // The jump list leaves composition as soon as quitting starts, before quitApp's own cleanup
    // runs.
    if (jumpDir != null && !quitting.value) JumpListTasks(file = jumpDir, playing = playing, queueNotEmpty = queueNotEmpty.value, logger = rootLogger.fork("jump-list"))
    LaunchedEffect(instance) { listenInstanceRequests(instance, quitting, graph, miniOpen, frame, quitScope, windowVisible, this@applicationContent) }
    // Keyed on the graph, so files queued before the graph existed are opened once it is built.
    LaunchedEffect(readGraph(graph)) { openFiles(graph) }
    // Tray icon while a track is queued or the main window is hidden.
    if (!quitting.value && (queueNotEmpty.value || !readWindowVisible(windowVisible))) {
        PlayerTray(
            icon = painterResource(Res.drawable.eltavan_logo),
            logger = rootLogger.fork("tray"),
            onClick = { pt -> miniAnchorPicked(miniAnchor, miniOpen, pt) },
            // The same menu the dock menu uses; null on macOS, where the dock menu covers it.
            menu = if (isMac) null else playerMenu,
        )
    }
    val currentGraphValue = readGraph(graph)
    // The mini player needs a graph. Opening the app from it shows the main window and closes the
    // mini player.
    if (readMiniOpen(miniOpen) && currentGraphValue != null) {
        val aroundPt = readMiniAnchor(miniAnchor)
        MiniPlayerWindow(
            graph = currentGraphValue,
            anchor = aroundPt,
            onOpenApp = { writeWindowVisible(windowVisible, true); writeMiniOpen(miniOpen, false) },
            onClose = { writeMiniOpen(miniOpen, false) },
        )
    }

    // Tray / mini toggle `windowVisible`; react to its changes.
    LaunchedEffect(readWindowVisible(windowVisible)) { updateDockIcon(windowVisible) }

}

private fun buildGraphEngineCache(engineCacheDir: File): CacheStore =
    desktopEngineCacheStore(engineCacheDir, rootLogger)

private fun buildGraphPlayHistory(playHistoryFile: File): PlayHistoryStore =
    PlayHistoryStore(playHistoryJdbcDriver(playHistoryFile.absolutePath))

private fun buildGraphSponsorBlock(sponsorBlockFile: File): SqliteSponsorBlockStore =
    SqliteSponsorBlockStore(sponsorBlockJdbcDriver(sponsorBlockFile.absolutePath))

@Composable
private fun buildGraphProtectStep(session: CookieSession, done: () -> Unit) {
    // One callback per session.
    val protect = remember(session) { session::protect }
    CookieProtectStep(protect, rootLogger.fork("cookies"), done)
}

@Composable
private fun buildGraphSignIn(
    cookies: PersistentCookieJar,
    engines: DynamicEngineManager,
    session: CookieSession,
    onComplete: () -> Unit,
    onBack: () -> Unit,
) {
    // Build both checks once per cookie jar and engine manager.
    val testCookies: suspend (List<SessionCookie>) -> Unit = remember(cookies) { { importCookies(cookies, it) } }
    val warmEngine: suspend () -> Boolean = remember(engines) { { checkYtLogin(engines) } }
    // Only when the session can protect its cookies.
    val protect: (@Composable (() -> Unit) -> Unit)? = when {
        session.canProtect ->
            { done -> buildGraphProtectStep(session, done) }

        else -> null
    }
    CookieSignInScreen(
        client = null,
        testCookies = testCookies,
        installEngine = warmEngine,
        rootLogger = rootLogger,
        onComplete = onComplete,
        onBack = onBack,
        openCookieGuide = {},
        protect = protect,
        importPaste = ::importPaste,
        protectWithPassword = protectRef(session),
    )
}

/**
 * True for an existing folder that can be written to.
 */
private fun buildGraphFileCheck(uri: String): Boolean {
    // The file URI is parsed back to a path. A plain file or a read-only folder gives false.
    val folder = File(Uri.parse(uri).filePath())
    return folder.isDirectory && folder.canWrite()
}

@Composable
private fun buildGraphPlayerSurface(
    windowResizing: MutableStateFlow<Boolean>,
    player: Player,
    modifier: Modifier,
) = DesktopPlayerSurface(windowResizing, player.status, modifier)

// Shows each frame image on the video panel.
private val showOnVideoPanel: (BufferedImage?) -> Unit = { image ->
    videoPanel.setImage(image)
}

private fun desktopPlayerSurfaceResize(density: Density, size: IntSize) {
    when {
        // A zero or negative size, such as from a collapsed layout, is ignored, so the surface and
        // the viewport keep their last good values.
        size.width <= 0 || size.height <= 0 -> {}

        else -> {
            // The surface is sized in pixels. The viewport is rounded to whole dp, so 1001×601 px
            // at density 2 gives (501, 301).
            videoSurface.setSize(size.width, size.height)
            val widthDp = size.width / density.density
            val heightDp = size.height / density.density
            Pair(widthDp.roundToInt(), heightDp.roundToInt()).also { viewport ->
                mseViewport = viewport
                mseViewportPlayer?.setViewport(viewport.first, viewport.second)
            }
        }
    }
}

private fun desktopPlayerSurfaceHole(
    hostWindow: Window?,
    density: Density,
    coords: LayoutCoordinates,
) {
    val win = hostWindow ?: return
    // locationOnScreen throws while the window is not showing. The hole is then left as it was
    // until the next layout pass.
    val loc = try {
        win.locationOnScreen
    } catch (e: Exception) {
        return
    }
    // The hole's edges are worked out in dp and then offset by the window's screen position and
    // insets. For example, x = 101 px and width 400 px at density 2 give left 50 (from 50.5) and
    // right 251 (from 250.5), so the hole is 201 wide.
    val pos = coords.positionInWindow()
    val insets = win.insets
    // Round *out* so the canvas is never smaller than the layout rect.
    with(density) {
        val left = floor(pos.x.toDp().value).toInt()
        val top = floor(pos.y.toDp().value).toInt()
        val right = ceil((pos.x + coords.size.width).toDp().value).toInt()
        val bottom = ceil((pos.y + coords.size.height).toDp().value).toInt()
        videoUnderlay.setHole(
            loc.x + insets.left + left,
            loc.y + insets.top + top,
            right - left,
            bottom - top,
        )
    }
}

private fun desktopPlayerSurfaceMount(scope: DisposableEffectScope): DisposableEffectResult {
    // Changed only from composition effects, so the count is only touched from the thread that
    // runs composition.
    surfaceMountCount += 1
    return scope.onDispose {
        surfaceMountCount -= 1
    }
}

private fun resolveFfmpegLambda(
    name: String,
    dir: String,
): File =
    File(dir, name)

private fun windowsCaptionButtonSemantics(
    label: String,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.contentDescription = label
}

/**
 * Builds the [AppGraph] for the desktop app: HTTP clients, remote config and stats, the dynamic
 * engine, the local media store, image loading, the player, downloads and updates.
 */
suspend fun buildGraph(
    settings: AppStoreSettings,
    session: CookieSession,
    mediaProblem: NativeLoadProblem?,
    beforeRelaunch: () -> Unit,
): AppGraph {
    // mkdirs covers a fresh data directory. Most stores below live under it, while the HTTP and
    // engine caches live under the session's cacheRoot.
    val dataDir = eltavanDataDir().apply { mkdirs() }
    val cookies = session.jar

    // The HTTP cache is kept per session, under the session's own cache root.
    val http = AppHttpClients(File(session.cacheRoot, "http-cache").absolutePath.toPath(), log = rootLogger)

    val deviceId = anonymousDeviceId(settings)
    // Stored bundle versions below the floor are raised to it, so a fresh install reports the
    // floor and never zero.
    val runningBundles = RunningBundles(
        engineJs = settings.flow(AppSettings.lastLoadedEngineJsVer).value.coerceAtLeast(105),
        playerJs = settings.flow(AppSettings.lastLoadedPlayerJsVer).value.coerceAtLeast(155),
    )
    // The shared background scope for remote config, stats, the engine and the player. A
    // SupervisorJob keeps one failing child from cancelling the others. Nothing here cancels the
    // scope.
    val remoteConfigScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val api = "https://api.example".takeIf { it.isNotBlank() }?.let { baseUrl ->
        val apiHttpClient = http.engine.newBuilder().apply { cookieJar(cookies) }.build()
        val osVersion = System.getProperty("os.version").orEmpty()
        HttpApiService(
            context = apiHttpClient,
            os = desktopOsKey(), osVer = osVersion, appVer = 36, appVerName = "1.4.1",
            deviceId = deviceId, baseUrl = baseUrl, nowMillis = { System.currentTimeMillis() },
            deviceType = desktopArch(), runningBundles = runningBundles,
        )
    }
    // Published into the top-level remoteConfig before the first checkUpdate, so other readers see
    // the instance from the start.
    val remoteConfig = RemoteConfig(
        api = api, remoteConfigFile = File(dataDir, "remote-config.json").absolutePath.toPath(),
        fs = FileSystem.SYSTEM, scope = remoteConfigScope, nowMillis = { System.currentTimeMillis() },
        log = rootLogger.fork("remote-config"),
    ).also { io.eltavan.desktop.remoteConfig = it }
    remoteConfig.checkUpdate()
    installErrorLogs(logStore, remoteConfig, 36)
    bindErrorPolicy(remoteConfigScope, remoteConfig, rootLogger.fork("error-policy"))
    bindSentryTags(remoteConfigScope, remoteConfig)
    // The interval is read again each round, so a changed refresh interval applies from the next
    // wait onward.
    remoteConfigScope.launch {
        while (true) {
            delay(remoteConfig.getRefreshIntervalMillis())
            remoteConfig.checkUpdate()
        }
    }

    // The stats gate reads the setting on each call, so turning stats off takes effect at once.
    // onAppStart runs as soon as the instance exists.
    val statUsage = StatUsage(
        api = api,
        gate = { settings.flow(AppSettings.stats).value },
        queueFile = File(dataDir, "stat-queue.json").absolutePath.toPath(),
        fs = FileSystem.SYSTEM, scope = remoteConfigScope,
        nowMillis = { System.currentTimeMillis() },
        log = rootLogger.fork("stats"),
    ).also { it.onAppStart() }

    val engineSourceProvider = DefaultJsSourceProvider(
        baseHttpClient = http.engine,
        config = bundleConfig(remoteConfig, remoteConfig.engineJs),
        jsKeyPrefix = "engine",
        nativeKeyPrefix = "",
        appVerCode = 105L,
        external = engineSourceLoader,
        fs = FileSystem.SYSTEM,
        baseDir = File(dataDir, "engine-js").absolutePath.toPath(),
        nowMillis = { System.currentTimeMillis() },
        log = rootLogger,
        ioDispatcher = Dispatchers.IO,
    )
    // The engine cache lives under the session's cache root. The openDatabase lambda ignores the
    // file it is given and builds the store on the directory.
    val engineCacheDir = File(session.cacheRoot, "engine-cache")
    val engineCacheStore = openDatabase(
        File(engineCacheDir, "engine-cache.db"),
        rootLogger.fork("data-dir"),
    ) { buildGraphEngineCache(engineCacheDir) }
    // The manager is constructed on the IO dispatcher, off the caller's thread. start() follows
    // only after construction has finished.
    val engine = withContext(Dispatchers.IO) {
        DynamicEngineManager(
            httpClient = http.engine,
            nativeIo = http.nativeIo,
            jsSourceLoader = engineSourceProvider,
            localStore = engineCacheStore,
            cookieJar = cookies,
            pipedApiHostProvider = {
                settings.flow(AppSettings.pipedApiHosts).value.lines()
                    .map { it.trim().removeSuffix("/") }
            },
            ytTextCodec = remoteConfig.ytTextCodec,
            runningBundles = runningBundles,
            scope = remoteConfigScope,
            log = rootLogger,
        )
    }
    engine.start()

    val mediaStoreRepository = withContext(Dispatchers.IO) {
        mediaStoreInit(dataDir)
    }

    val baseImageFetcher = networkFetcher(
        engine = http.image,
        fs = FileSystem.SYSTEM,
        byteCacheDir = File(dataDir, "image-source-cache").absolutePath.toPath(),
    )
    // The YouTube art source reads the loader it belongs to; it is filled in once the loader is built.
    var loaderRef: ImageLoader? = null
    // The fetchers are the network one, the file one, and the local-art fetcher only when FFmpeg
    // is found. filterNotNull drops that last entry otherwise. The art fetcher reaches the loader
    // through loaderRef, which is set in also(). A lookup before that would fail checkNotNull.
    val imageLoader = ImageLoader(
        fetchers = listOf(
            baseImageFetcher, fileFetcher(),
            resolveFfmpeg()?.let { ffmpeg ->
                mediaStoreArtFetcher(
                    art = FfmpegMetadataGetter(ffmpeg),
                    repository = mediaStoreRepository,
                    youtubeArt = loaderYoutubeArt { checkNotNull(loaderRef) },
                    log = rootLogger.fork("local-art"),
                    cache = ImageSourceCache(
                        fs = FileSystem.SYSTEM,
                        dir = File(dataDir, "image-cover-cache").absolutePath.toPath(),
                        maxSizeBytes = 64L * 1024 * 1024,
                    ),
                    versionTag = "36",
                )
            },
        ).filterNotNull(),
        scaledCache = DiskScaledImageCache(
            fs = FileSystem.SYSTEM,
            dir = File(dataDir, "image-scaled-cache").absolutePath.toPath(),
        ),
        log = rootLogger,
        memoryBudget = defaultMemoryCacheBudget(),
        variantIndex = DiskVariantIndex(
            fs = FileSystem.SYSTEM,
            dir = File(dataDir, "image-variants").absolutePath.toPath(),
        ),
    ).also { loaderRef = it }
    // Wraps the shared videoSurface. It goes to the player only when media linked without a
    // problem.
    val mseVideoSurface = MseVideoSurface(videoSurface)

    val playerCache = withContext(Dispatchers.IO) {
        createPlayerCache(dataDir)
    }

    val mediaProxy = withContext(Dispatchers.IO) {
        buildMediaProxy(playerCache, cookies)
    }

    // The same holder goes to buildPlayer and buildDownloadService, so both see whatever engine is
    // stored in it.
    val ytEngine = Ref.ObjectRef<YtEngine?>()

    // The player is built on the Main dispatcher, after the cache and media proxy it needs are
    // ready on IO.
    val player = withContext(Dispatchers.Main) {
        buildPlayer(
            surface = videoSurface,
            http = http,
            engineCache = engineCacheStore,
            cookies = cookies,
            settings = settings,
            // Without the media library the web player gets no video surface.
            mseSurface = mseVideoSurface.takeIf { mediaProblem == null },
            engines = engine,
            mediaProxy = mediaProxy,
            dataDir = dataDir,
            runningBundles = runningBundles,
            backgroundScope = remoteConfigScope,
            ytEngine = ytEngine,
        )
    }

    // Without a media session the choice is only logged, and nothing else changes.
    if (DevInstance.usesMediaSession) {
        connectMediaSession(
            player = player,
            scope = CoroutineScope(Dispatchers.Main),
            logger = rootLogger.fork("now-playing"),
        )
    } else {
        rootLogger.fork("now-playing").log(
            Logger.Level.INFO,
            "dev workspace: no OS media session (ELTAVAN_DEV_MEDIA_SESSION=1 opens one)",
        )
    }
    val downloads = withContext(Dispatchers.IO) {
        buildDownloadService(
            dataDir = dataDir,
            playerCache = playerCache,
            mediaStore = mediaStoreRepository,
            cookies = cookies,
            ytEngine = ytEngine,
            mediaProblem = mediaProblem,
            player = player,
            settings = settings,
        )
    }

    // Stale update downloads are pruned only when updates are enabled.
    val correctUpdateScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The auto-download flags are read from settings when the service asks, not captured once
    // here.
    val correctUpdateService = UpdateService(
        client = KmpHttpClient.create { logger = rootLogger.fork("kmphttp") },
        publicKey = "",
        currentVersionCode = 36,
        platform = desktopPlatformKey(desktopOsKey()),
        downloadDir = File(dataDir, "update"),
        installer = installerFor(desktopOsKey()),
        scope = correctUpdateScope, configUpdates = remoteConfig.appUpdate,
        logger = rootLogger,
        autoDownload = { settings.flow(AppSettings.autoDownloadUpdates).value },
        autoDownloadFailed = { settings.flow(AppSettings.updateAutoDownloadFailed).value },
        rememberAutoDownloadFailed = { saveUpdateAutoDownloadFailed(settings, it) },
    )
    // Stale downloads are pruned only when the service is enabled. A disabled service gives a null
    // appUpdate, and the graph then carries no update source.
    val desktopAppUpdate = if (correctUpdateService.isEnabled) {
        correctUpdateService.pruneDownloads()
        DesktopAppUpdates(
            service = correctUpdateService,
            scope = correctUpdateScope,
            freshConfig = { remoteConfig.takeIf { refreshDesktopUpdates() }?.getConfig() },
            downloadSite = { remoteConfig.config.value.features.downloadPageUrl },
            beforeRelaunch = beforeRelaunch,
        )
    } else null
    // One flow is shared by the graph and the player surface, so the resize handling and
    // DesktopPlayerSurface see the same resizing state.
    val windowResizing = MutableStateFlow(false)
    val playHistoryStore = openDatabase(
        File(dataDir, "play-history.db"),
        rootLogger.fork("data-dir"),
    ) { file -> buildGraphPlayHistory(file) }
    val sponsorBlockStore = openDatabase(
        File(dataDir, "sponsor-block.db"),
        rootLogger.fork("data-dir"),
    ) { file -> buildGraphSponsorBlock(file) }

    // Guests get no sign-in panel.
    val signInPanel: (@Composable (() -> Unit, () -> Unit) -> Unit)? =
        if (session.isGuest) null else { onComplete, onBack ->
            buildGraphSignIn(cookies, engine, session, onComplete, onBack)
        }
    // Feedback capture stays off while its configuration string is empty.
    val feedbackAction = captureFeedbackReportAction.takeIf { "".isNotEmpty() }

    // clearJumpList is non-null only when a packaged Windows executable path exists, which is the
    // same condition that shows the jump list in applicationContent.
    return AppGraph(
        engine = engine,
        player = player,
        repo = mediaStoreRepository,
        playHistoryStore = playHistoryStore,
        guest = session.isGuest,
        search = mediaStoreSearch(mediaStoreRepository),
        mediaResolver = mediaStoreLookup(mediaStoreRepository),
        isNetworkUrl = { uri -> isYoutubeUri(uri) },
        recorder = historyAction(),
        toggleFavorite = toggleFavoriteAction(mediaStoreRepository),
        playlistToggle = playlistAction(),
        toggleKeepOffline = toggleKeepOfflineAction(),
        fileManagerRevealLabel = fileManagerRevealLabel(),
        fileRenaming = DesktopFileRenaming,
        versionDetail = "1.4.1 · ${desktopArch()}",
        appVersionName = "1.4.1",
        appVersionCode = 36,
        runningBundles = runningBundles,
        imageLoader = imageLoader,
        log = rootLogger,
        settings = settings,
        useVideoPlayer = true,
        startYouTubeAccount = null,
        settingsPanel = signInPanel,
        downloads = downloads,
        onExtractionFailure = feedbackAction,
        platformDetail = "${System.getProperty("os.name")} ${System.getProperty("os.version")} · ${desktopArch()}",
        onVideoFeedback = openFeedbackAction(),
        onDebugLog = pushDebugAction(),
        appUpdate = desktopAppUpdate,
        remoteConfig = remoteConfig.config,
        statUsage = statUsage,
        api = api,
        windowResizing = windowResizing,
        playerCache = playerCache,
        sponsorBlockStore = sponsorBlockStore,
        videoSurface = { modifier -> buildGraphPlayerSurface(windowResizing, player, modifier) },
        addFolder = { pickFolder(mediaStoreRepository) },
        scanFolder = { onProgress -> scanWithProgress(mediaStoreRepository, onProgress) },
        rescan = { folder, onProgress -> rescanKnownRoots(mediaStoreRepository, folder, onProgress) },
        checkDownloadFolder = ::probeDownloadFolder,
        deleteItem = ::deleteLocalItemOnIo,
        revealInFileManager = ::revealInFileManager,
        pickBackupFile = ::pickSaveFile,
        pickRestoreSource = ::pickSource,
        feedbackFiles = { files -> files.toFeedbackFiles() },
        clearJumpList = ::clearJumpList.takeIf { jumpListExe != null },
    )
}

@Composable
private fun shortcutsHelpContent(
  shortcutsHelpOpenDelegate: MutableState<Boolean>,
) {
  // Closing the dialog only clears the flag, which makes mainWindowContent stop composing it.
  ShortcutsHelpDialog({ writeShortcutsHelpOpen(shortcutsHelpOpenDelegate, false) })
}

/** Pin button that toggles the window's always-on-top state. */
@Composable
private fun alwaysOnTopAction(
  palette: DesignPalette,
  darkBar: Boolean,
  alwaysOnTopDelegate: MutableState<Boolean>,
  modifier: Modifier,
) {
  // Pinned shows the filled icon in the accent colour. Unpinned shows the outline icon in white at
  // 70% on a dark bar, or in the secondary ink otherwise.
  val usePin = readAlwaysOnTop(alwaysOnTopDelegate)
  val imageVector = (if (usePin) Icons.Filled.PushPin else Icons.Outlined.PushPin)
  val description = stringResource(Res.string.cd_always_on_top)
  val tint = if (readAlwaysOnTop(alwaysOnTopDelegate)) {
    palette.accent
  } else {
    if (darkBar) Color.White.copy(0.7f) else palette.inkSecondary
  }
  // A click flips the pin value. The LaunchedEffect in mainWindowContent then applies it to the
  // windows.
  ActionIcon(imageVector, description, modifier, 14.dp, 28.dp, tint) {
    writeAlwaysOnTop(alwaysOnTopDelegate, readAlwaysOnTop(alwaysOnTopDelegate).not())
  }
}

/** Keeps the video underlay owned by and stacked just behind this window. */
private fun windowStackEffect(
  windowScope: FrameWindowScope,
  effectScope: DisposableEffectScope,
): DisposableEffectResult {
  // A press on the native overlay moves the underlay back to just behind this window.
  VideoOverlayNative.setOnOverlayPress({
    videoUnderlay.orderJustBehind(windowScope.window)
  })
  videoUnderlay.ownerWindow = windowScope.window
  val listener = WindowActivationListener(windowScope)
  // The activation listener is removed again by the returned disposable when the window changes or
  // leaves composition.
  windowScope.window.addWindowListener(listener)
  return WindowListenerDisposable(windowScope, listener)
}

/** Watches the window size while the app graph exists; -1 marks that no size was seen yet. */
private fun windowResizeEffect(
  g: AppGraph?,
  windowScope: FrameWindowScope,
  resizePulse: MutableSharedFlow<Unit>,
  effectScope: DisposableEffectScope,
): DisposableEffectResult {
  // With no graph there is nothing to resize for, and a no-op disposable is returned.
  if (g == null) return NoOpDisposable()
  // Both start at -1. The boxes are mutable and shared with the listener, which keeps the last
  // seen width and height in them.
  val w = Ref.IntRef()
  w.element = (-1)
  val h = Ref.IntRef()
  h.element = (-1)
  val listener = WindowResizeListener(windowScope, w, h, g, resizePulse)
  windowScope.window.addComponentListener(listener)
  return ComponentListenerDisposer(windowScope, listener, g)
}

@Composable
private fun bootErrorContent(
  bootErrorDelegate: MutableState<String?>,
) {
  // Called by bootContent only when the error is set, so the string passed on is the stored
  // message.
  val bootError = readBootError(bootErrorDelegate)
  Text(startupFailedMessage(bootError.toString()), color = MaterialTheme.colorScheme.error)
}

@Composable
private fun bootProblemContent(
  bootProblemDelegate: MutableState<NativeLoadProblem?>,
) {
  val problem = readBootProblem(bootProblemDelegate)
  // Relies on bootContent calling this only when a problem is set. Otherwise the !! would throw.
  AppUnavailableMessage(problem!!)
}

private fun onCookiesUnlocked(
  bootScope: CoroutineScope,
  lockedCookiesDelegate: MutableState<CookieStoreOpen.Locked?>,
  settings: AppStoreSettings,
  mediaProblem: NativeLoadProblem?,
  mediaFailure: LinkageError?,
  instance: SingleInstance?,
  graphDelegate: MutableState<AppGraph?>,
  bootErrorDelegate: MutableState<String?>,
  bootProblemDelegate: MutableState<NativeLoadProblem?>,
  session: CookieSession,
) {
  // The locked state is cleared first, so bootContent leaves the unlock screen before the boot
  // with the unlocked session starts.
  writeLockedCookies(lockedCookiesDelegate, null)
  bootScope.launch {
    launchBootWithSession(
      session,
      settings,
      mediaProblem,
      mediaFailure,
      instance,
      graphDelegate,
      bootErrorDelegate,
      bootProblemDelegate
    )
  }
}

@Composable
private fun appContent(
  graphDelegate: MutableState<AppGraph?>,
) {
  val graph = readGraph(graphDelegate)
  // Relies on bootContent reaching this branch only with a graph present.
  App(graph!!, null)
}

@Composable
private fun bootContent(
  bootScope: CoroutineScope,
  settings: AppStoreSettings,
  mediaProblem: NativeLoadProblem?,
  instance: SingleInstance?,
  mediaFailure: LinkageError?,
  bootErrorDelegate: MutableState<String?>,
  bootProblemDelegate: MutableState<NativeLoadProblem?>,
  graphDelegate: MutableState<AppGraph?>,
  lockedCookiesDelegate: MutableState<CookieStoreOpen.Locked?>,
) {
  // The branches are checked in priority order: error, then native problem, then the unlock
  // screen, then a blank background while booting, then the app. A boot error wins even if a graph
  // also exists.
  when {
    readBootError(bootErrorDelegate) != null -> Booting {
      bootErrorContent(bootErrorDelegate)
    }
    readBootProblem(bootProblemDelegate) != null -> Booting {
      bootProblemContent(bootProblemDelegate)
    }
    readGraph(graphDelegate) == null && readLockedCookies(lockedCookiesDelegate) != null -> {
      val locked = readLockedCookies(lockedCookiesDelegate)!!
      CookieUnlockScreen(locked, rootLogger.fork("cookies"), {
        onCookiesUnlocked(
          bootScope,
          lockedCookiesDelegate,
          settings,
          mediaProblem,
          mediaFailure,
          instance,
          graphDelegate,
          bootErrorDelegate,
          bootProblemDelegate,
          it,
        )
      })
    }
    // A plain background fills the window while the boot is still running.
    readGraph(graphDelegate) == null -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
    else -> WithMediaBanner(mediaProblem) {
      appContent(graphDelegate)
    }
  }
}

/**
 * The window's contents, as an extension so it reads the composing FrameWindowScope and can set up the
 * underlying AWT window first.
 */
@Composable
private fun FrameWindowScope.windowContent(
    frame: DesktopFrame,
    instance: SingleInstance?,
    quitScope: CoroutineScope,
    application: ApplicationScope,
    settings: AppStoreSettings,
    graphDelegate: MutableState<AppGraph?>,
    windowVisibleDelegate: MutableState<Boolean>,
    mediaFailure: LinkageError?,
    mediaProblem: NativeLoadProblem?,
    appStore: AppStore,
    lockedCookiesDelegate: MutableState<CookieStoreOpen.Locked?>,
    bootErrorDelegate: MutableState<String?>,
    bootProblemDelegate: MutableState<NativeLoadProblem?>,
    quittingDelegate: MutableState<Boolean>,
) {
    // On Windows the window follows the renderer's transparency; elsewhere the whole frame is
    // painted clear every frame so only the content shows.
    if (isWindows) {
        // On Windows the window's transparency follows the renderer. Elsewhere the whole frame is
        // painted clear.
        followRendererTransparency()
    } else {
        paintWindowGround(Color.Transparent)
    }
    val window = window
    // Keyed on the window, so a new AWT window gets the minimum size too.
    LaunchedEffect(window) { applyMinimumWindowSize(this@windowContent) }
    // macOS is skipped. There, the dock icon set in applicationContent represents the app.
    if (!isMac) {
        val icon = painterResource(Res.drawable.eltavan_logo)
        LaunchedEffect(window, icon) { applyWindowIcons(this@windowContent, icon) }
    }

    // With a non-empty queue, closing only hides the window; with nothing queued, the app quits.
    val onCloseRequest = remember(frame, instance, quitScope, application) {
        {
            val g = graphDelegate.value
            // == true treats a missing graph, player or queue as empty, so closing during boot
            // quits rather than hides.
            val hasQueue = g?.player?.queue?.value?.items?.isNotEmpty() == true
            if (hasQueue) windowVisibleDelegate.value = false else quitApp(frame, quitScope, quittingDelegate, instance, windowVisibleDelegate, graphDelegate, application)
        }
    }

    // The stored theme and accent prefs, resolved together with the system dark flag.
    val rawThemePref by settings.flow(AppSettings.theme).collectAsState()
    // Unlike main's startup chrome, this takes the system dark flag into account as well as the
    // stored theme.
    val darkBar = isDarkTheme(rawThemePref, isSystemInDarkTheme())
    val rawAccentPref by settings.flow(AppSettings.themeAccent).collectAsState()
    val designPalette = designPaletteFor(rawThemePref, isSystemInDarkTheme(), rawAccentPref)
    // The frame outline: white at 14% on a dark bar, the palette's soft outline otherwise.
    val frameBorderColor = if (darkBar) Color.White.copy(alpha = 0.14f) else designPalette.outlineSoft
    // Hand the native window down so the rest of the composition can reach it.
    CompositionLocalProvider(LocalAppWindow provides window) {
        // This scope is passed both as the receiver and as windowScope, so the effects inside key
        // on the same AWT window.
        mainWindowContent(
            frame,
            this,
            mediaFailure,
            designPalette,
            frameBorderColor,
            graphDelegate,
            settings,
            mediaProblem,
            instance,
            appStore,
            darkBar,
            onCloseRequest,
            lockedCookiesDelegate,
            bootErrorDelegate,
            bootProblemDelegate,
        )
    }
}

// Moves the mini player's anchor to the picked point and toggles the mini player.
private fun miniAnchorPicked(miniAnchorDelegate: MutableState<Point?>, miniOpenDelegate: MutableState<Boolean>, pt: Point) {
    // The anchor is updated even on the click that closes the mini player, so the next open starts
    // from the latest click point.
    miniAnchorDelegate.value = pt
    miniOpenDelegate.value = !miniOpenDelegate.value
}

/** Apply the pinned-on-top preference to the native window and its video underlay, then
 *  re-stack the underlay just behind the native window. */
private fun applyAlwaysOnTop(frameWindow: FrameWindowScope, alwaysOnTop: MutableState<Boolean>) {
    // Both the main window and the underlay frame get the same flag, so the underlay is not left
    // in a different layer.
    frameWindow.window.isAlwaysOnTop = alwaysOnTop.value
    videoUnderlay.frame.isAlwaysOnTop = alwaysOnTop.value
    // The underlay is re-stacked after the flag changes, to put it back just behind the main
    // window.
    videoUnderlay.orderJustBehind(frameWindow.window)
}

private fun applyMinimumWindowSize(frameWindow: FrameWindowScope) {
    // Runs on the AWT window, so OS resizing cannot go below this size.
    frameWindow.window.minimumSize = minimumWindowSize()
}

/**
 * Push a multi-resolution icon set through the backing AWT Frame, so each surface can pick
 * the resolution closest to its native size instead of scaling a single bitmap.
 */
private fun applyWindowIcons(frameWindow: FrameWindowScope, windowIcon: Painter) {
    val frame = frameWindow.window
    // Each listed size is rasterized from the same painter, giving nine images in all.
    frame.iconImages = listOf(16, 20, 24, 32, 40, 48, 64, 128, 256).map { windowIcon.rasterize(it) }
}

/** Double-tap toggles the frame's zoom. */
private suspend fun PointerInputScope.handleDoubleTapZoom(frame: DesktopFrame) {
    // detectTapGestures suspends for as long as the pointer input stays attached, so the
    // double-tap handler lives as long as the bar.
    detectTapGestures(onDoubleTap = { frame.toggleZoom() })
}

/** Decodes Up/Down/Left/Right key-downs into focus traversal on [rootFocusManager].
 *  Plain arrows only; chords with Ctrl, Meta or Alt are not handled here. */
private class FocusArrowKeyHandler(
    private val rootFocusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events move focus, so the matching key-up is not handled a second time.
        if (event.type != KeyEventType.KeyDown) return false
        // Any modifier chord returns false and passes the event on to other handlers.
        if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed) return false
        val direction = when (event.key) {
            Key.DirectionUp -> FocusDirection.Up
            Key.DirectionDown -> FocusDirection.Down
            Key.DirectionLeft -> FocusDirection.Left
            Key.DirectionRight -> FocusDirection.Right
            else -> return false
        }
        // moveFocus returns false when there is no target in that direction, and the arrow then
        // reaches the window's other key handlers.
        return rootFocusManager.moveFocus(direction)
    }
}

/** Delegates arrow shortcuts to [handleArrowShortcut]. Reads the player lazily via
 *  [graphDelegate] so an [AppGraph] set after init is picked up without rebuilding
 *  the handler. */
private class ArrowShortcutHandler(
    private val showVolume: (Float) -> Unit,
    private val graphDelegate: MutableState<AppGraph?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The graph is read per event. Before boot finishes, handleArrowShortcut gets a null
        // player.
        val g = graphDelegate.value
        return handleArrowShortcut(event, g?.player, showVolume)
    }
}
