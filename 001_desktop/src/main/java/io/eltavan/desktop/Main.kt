package io.eltavan.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.eltavan.dynamicengine.player.bindMseNativeLogs
import io.eltavan.logstore.DbLogger
import io.eltavan.logstore.LogStore
import io.eltavan.logstore.jvmLogDatabaseDriver
import io.eltavan.mse.DesktopVideoSurface
import io.eltavan.player.mse.MsePlayer
import io.eltavan.telemetry.SentryLogger
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kmpcommon.log.Logger
import kmpcommon.log.TeeLogger
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow

// Point eltavan-data at its final home before the logger below opens logs.db.
// A failure is kept as the result instead of stopping startup.
private val dataDirSetup = runCatching { prepareDataDir(eltavanDataDir()) }

/**
 * Created before the log store so that a failure opening logs.db still has somewhere to be
 * reported.
 */
private val consoleLogger: Logger = SentryLogger()

private fun openLogStore(): LogStore {
    val log = consoleLogger.fork("data-dir")
    return try {
        openDatabase(File(eltavanDataDir(), "logs.db"), log) { LogStore(jvmLogDatabaseDriver(it.path)) }
    } catch (e: Exception) {
        // Report the failure on the console logger and fall back to an
        // in-memory store for the session.
        log.log(Logger.Level.WARN, "E92005 the app log (logs.db) did not open: lines are kept in memory only", e)
        // ":memory:" gives a database that lives only as long as this process, so nothing logged
        // this session persists.
        LogStore(jvmLogDatabaseDriver(":memory:"))
    }
}

/**
 * Top-level properties in this file initialize in declaration order, so dataDirSetup has already
 * run when logs.db is opened here.
 */
internal val logStore = openLogStore()

// The one logger the app writes to: logs.db and the console.
internal val rootLogger: Logger = TeeLogger(DbLogger(logStore), consoleLogger)
    .also(::bindMseNativeLogs) // the native MSE engine's logs get the same outlets

// Upper bound on the final log flush at exit.
private val LOG_FLUSH_TIMEOUT = 3.seconds

private val QUIT_SAVE_DELAY = 500.milliseconds

// Blocks until the log is flushed or LOG_FLUSH_TIMEOUT runs out.
private fun flushLogBeforeExit() {
    runBlocking {
        // On timeout the flush is cancelled and null is returned, so exit goes ahead with
        // unflushed lines dropped.
        withTimeoutOrNull(LOG_FLUSH_TIMEOUT) { logStore.flush() }
    }
}

// Path of the packaged executable for the Windows jump list; null elsewhere.
private val jumpListExe: String? = System.getProperty("jpackage.app-path")?.takeIf { isWindows }

/**
 * One buffered slot lets a non-suspending tryEmit succeed while the collector is busy; further
 * requests in that window are rejected.
 */
internal val showWindowRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
internal var mseViewport: Pair<Int, Int>? = null
internal var mseViewportPlayer: MsePlayer? = null

// The app's main window.
@Volatile internal var mainWindow: Frame? = null

// Remembered window geometry.
private val windowPrefsFile = File(eltavanDataDir(), "window.properties")
private val defaultWindowSize = DpSize(480.dp, 860.dp)

// Captures a feedback report off the caller's thread, on the IO dispatcher.
private val captureFeedbackReportAction: suspend (String, String) -> Unit = { subject, message ->
    withContext(Dispatchers.IO) {
        rootLogger.fork("feedback").log(Logger.Level.INFO, "$subject\n$message", null)
    }
}

// The AWT window hosting the composition; null outside one.
internal val LocalAppWindow: ProvidableCompositionLocal<Window?> = staticCompositionLocalOf<Window?> { null }

/**
 * Lazy, so neither is built until video is first needed.
 */
private val videoUnderlay by lazy { VideoUnderlay() }
private val videoSurface by lazy { DesktopVideoSurface() }
// The panel the video surface is mounted in.
private val videoPanel by lazy { MseVideoPanel(videoSurface) }

internal val videoWired = AtomicBoolean(false)
internal var surfaceMountCount = 0
