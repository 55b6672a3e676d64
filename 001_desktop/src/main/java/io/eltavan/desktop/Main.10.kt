package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import io.sentry.SentryOptions
import io.eltavan.logstore.LogStore
import io.eltavan.logstore.jvmLogDatabaseDriver
import io.eltavan.mse.FileAvNative
import io.eltavan.player.PlaybackStatus
import io.eltavan.telemetry.applyEltaVanTelemetry
import io.eltavan.ui.AppGraph
import io.eltavan.ui.GlobalShortcutActions
import java.awt.Frame
import java.awt.Point
import java.io.File
import java.io.IOException
import javax.swing.SwingUtilities
import kmpcommon.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal val rootLogger = Logger.named("eltavan").given(LogPhase.COMPONENT, "desktop")

private val LOG_FLUSH_TIMEOUT = 3.seconds

private val QUIT_SAVE_DELAY = 600.milliseconds

// Executable the Windows jump list points at; null when no jump list is in use.
private val jumpListExe: String? = System.getProperty("jpackage.app-path")

@Volatile
internal var mainWindow: Frame? = null

internal fun readGraph(graphDelegate: State<AppGraph?>) = graphDelegate.value

private fun writeGraph(graphDelegate: MutableState<AppGraph?>, graph: AppGraph?) {
    graphDelegate.value = graph
}

private fun readBootError(bootErrorDelegate: State<String?>) = bootErrorDelegate.value

private fun writeBootError(bootErrorDelegate: MutableState<String?>, s: String?) {
    bootErrorDelegate.value = s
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

internal fun writeWindowVisible(windowVisibleDelegate: MutableState<Boolean>, z: Boolean) {
    windowVisibleDelegate.value = z
}

internal fun readQuitting(quittingDelegate: State<Boolean>) = quittingDelegate.value

private fun writeQuitting(quittingDelegate: MutableState<Boolean>, z: Boolean) {
    quittingDelegate.value = z
}

internal fun quitApp(
    frame: DesktopFrame,
    quitScope: CoroutineScope,
    quittingDelegate: MutableState<Boolean>,
    instance: SingleInstance?,
    windowVisibleDelegate: MutableState<Boolean>,
    graphDelegate: MutableState<AppGraph?>,
    thisApplication: ApplicationScope,
) {
    // A second quit request returns here, so teardown and exitApplication run at most once.
    if (readQuitting(quittingDelegate)) return
    writeQuitting(quittingDelegate, true)
    // Size and position are not saved while fullscreen, so the next launch opens at the last
    // windowed bounds.
    if (!frame.fullscreen) saveWindowPrefs(frame.persistSize(), frame.persistPosition())
    stopInstanceListening(instance)
    // The window is hidden at once, and the queue is cleared, while the slower teardown below runs
    // in the background.
    writeWindowVisible(windowVisibleDelegate, false)
    readGraph(graphDelegate)?.player?.clearQueue()
    // The steps below run in order, and exitApplication comes last so each step finishes before
    // the process exits.
    quitScope.launch {
        // This pause gives the prefs saved above time to settle before native teardown starts.
        delay(QUIT_SAVE_DELAY)
        // Cleanup runs only when a jump list is in use, and on the jump list's own dispatcher.
        if (jumpListExe != null) {
            withContext(WindowsJumpList.dispatcher) { WindowsJumpList.cleanup() }
        }
        getVideoUnderlay().dispose()
        // Flushing logs is capped at LOG_FLUSH_TIMEOUT (3 s), so a stuck flush cannot block exit.
        withTimeoutOrNull(LOG_FLUSH_TIMEOUT) {
            quitLogFlush()
        }
        try {
            instance?.release()
        } catch (e: IOException) {
            rootLogger.fork("instance").log(Logger.Level.WARN, "instance release failed", e)
        }
        thisApplication.exitApplication()
    }
}

private fun readMiniOpen(miniOpenDelegate: State<Boolean>) = miniOpenDelegate.value

internal fun writeMiniOpen(miniOpenDelegate: MutableState<Boolean>, z: Boolean) {
    miniOpenDelegate.value = z
}

private fun readMiniAnchor(miniAnchorDelegate: State<Point?>) = miniAnchorDelegate.value

private fun writeMiniAnchor(miniAnchorDelegate: MutableState<Point?>, point: Point?) {
    miniAnchorDelegate.value = point
}

internal fun readQueueNotEmpty(queueNotEmptyDelegate: State<Boolean>) = queueNotEmptyDelegate.value

internal fun writeQueueNotEmpty(queueNotEmptyDelegate: MutableState<Boolean>, z: Boolean) {
    queueNotEmptyDelegate.value = z
}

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
    // Both ends are offsets from the centre c. With c=(10,10), dx0=dy0=-3 and dx1=dy1=3, the line
    // runs from (7,7) to (13,13).
    drawScope.drawLine(ink, Offset(c.x + dx0, c.y + dy0), Offset(c.x + dx1, c.y + dy1), stroke, cap = StrokeCap.Round)
}

private fun openLogStoreFor(file: File) = LogStore(jvmLogDatabaseDriver(file.path))

private fun configureSentry(options: SentryOptions) {
    applyEltaVanTelemetry(options)
    options.dsn = ""
    options.release = "eltavan-desktop@1.4.1+e424d43026"
    options.environment = "production"
}

private fun volumeToast(volumeToastScope: kotlinx.coroutines.CoroutineScope, volume: Float) {
    volumeToastScope.launch { showVolume(volume) }
}

private fun notifyNativeFullscreen(frame: DesktopFrame, on: Boolean) {
    // The native callback may arrive off the Swing thread, so the frame update is posted to the
    // event thread.
    SwingUtilities.invokeLater { frame.onNativeFullscreen(on) }
}

private fun setupFrameEffect(
    frame: DesktopFrame,
    window: FrameWindowScope,
    mediaFailure: LinkageError?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    frame.setHost(window.window)
    mainWindow = window.window as Frame
    // The native fullscreen hooks are set up only when media loading did not fail.
    if (mediaFailure == null) {
        FileAvNative.setOnFullScreen { on -> notifyNativeFullscreen(frame, on) }
        SwingUtilities.invokeLater { FileAvNative.prepareFullscreen(window.window) }
    }
    return scope.onDispose {
        if (mediaFailure == null) {
            FileAvNative.setOnFullScreen(null)
        }
        // mainWindow is cleared only if it still points at this window, so a newer window's value
        // is kept.
        if (mainWindow === window.window) mainWindow = null
    }
}

private fun setupShortcutsHelpEffect(
    shortcutsHelpOpen: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // This is one global slot. Disposing the effect clears it, so the handler cannot outlive the
    // state it toggles.
    GlobalShortcutActions.toggleShortcutsHelp = {
        val open = !isShortcutsHelpOpen(shortcutsHelpOpen)
        setShortcutsHelpOpen(shortcutsHelpOpen, open)
    }
    return scope.onDispose {
        GlobalShortcutActions.toggleShortcutsHelp = null
    }
}
