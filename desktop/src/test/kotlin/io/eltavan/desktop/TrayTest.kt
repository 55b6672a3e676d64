/*
 * Checks the desktop shell around the player: where the mini player is placed next to the tray
 * icon, how player state reaches an OS media session, how OS transport commands drive the player,
 * and the Linux-side behaviour of the media session, dock, jump list and .desktop entry. A real
 * player built from createPlayer is connected through connectMediaSession to a session object that
 * records every state pushed to it. Tests synchronise with background coroutines by polling with
 * until, because pushes and player changes happen on Dispatchers.Default.
 */
package io.eltavan.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import io.eltavan.desktop.media.DesktopMediaSession
import io.eltavan.desktop.media.MacDock
import io.eltavan.desktop.media.MediaSessionCommands
import io.eltavan.desktop.media.MediaSessionState
import io.eltavan.desktop.media.connectMediaSession
import io.eltavan.player.PlaybackEngine
import io.eltavan.player.PlayerEngines
import io.eltavan.player.QueueItem
import io.eltavan.player.YtEngine
import io.eltavan.player.createPlayer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

class TrayTest {
    private class Log : Logger {
        /**
         * Copy-on-write, because lines can be logged from coroutine threads while the test thread
         * reads the list.
         */
        val lines = CopyOnWriteArrayList<String>()
        override fun log(level: Logger.Level, message: String, error: Throwable?) { lines += "$level $message" }
        override fun fork(name: String) = this
        override fun fork(name: String, fields: Map<String, String>) = this
    }

    private val player = createPlayer(PlayerEngines({ object : PlaybackEngine {} }, { object : YtEngine {} }))
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Every item is 90,000 ms long, which is the durationMs the first media-session test waits
     * for.
     */
    private fun item(t: String) = QueueItem(Uri.parse("file:///tmp/$t.mp3"), t, "Artist", 90_000)

    private fun until(what: String, cond: () -> Boolean) = runBlocking {
        // Polls every 20 ms for up to 3 s. The loop yields Unit when the condition holds, so null
        // means a timeout and the test fails naming the condition.
        withTimeoutOrNull(3000) { while (!cond()) delay(20) } ?: fail("never: $what")
    }

    /** Connects the player to a fake OS session; returns what it was pushed and the OS transport. */
    private fun connect(): Pair<List<MediaSessionState>, MediaSessionCommands> {
        val pushed = CopyOnWriteArrayList<MediaSessionState>()
        var os: MediaSessionCommands? = null
        // os is captured inside the session factory, so the os!! below only holds if
        // connectMediaSession calls the factory before it returns.
        connectMediaSession(player, scope, null) { c, _ ->
            os = c
            object : DesktopMediaSession { override fun update(state: MediaSessionState) { pushed += state } }
        }
        return pushed to os!!
    }

    @Test
    fun miniPlayerCentresOnTheIconInsideTheUsableArea() {
        // miniPlayerPositionCentered is private to MiniPlayer.kt, so it is reached through its
        // generated file class by reflection.
        val centred = Class.forName("io.eltavan.desktop.MiniPlayerKt").getDeclaredMethod(
            "miniPlayerPositionCentered", Int::class.java, Int::class.java, Int::class.java, Int::class.java,
        ).apply { isAccessible = true }
        fun at(a: Int, size: Int, min: Int, max: Int) = centred.invoke(null, a, size, min, max) as Int
        // 640 minus half of 340 is 470, which already fits between 0 and 1280.
        assertEquals(470, at(640, 340, 0, 1280))
        // A tray at the right end (the Xvfb run's icon at x 1267): 8 px inside the area.
        assertEquals(932, at(1267, 340, 0, 1280))
        // 1900 − 170 = 1730 falls left of the second monitor's start at 1920, so the window is
        // clamped to 1920 + 8.
        assertEquals(1928, at(1900, 340, 1920, 3840)) // a second monitor keeps it in its own area
        // With only 200 px available, the 340 px window is placed at the left margin, min + 8.
        assertEquals(8, at(100, 340, 0, 200)) // an area smaller than the window: at the margin
    }

    @Test
    fun mediaSessionGetsChangesAndJumpsButNotPositionTicks() = runBlocking {
        val (pushed, _) = connect()
        player.setQueue(listOf(item("a")))
        until("playing a pushed") { pushed.lastOrNull()?.run { playing && title == "a" && durationMs == 90_000L } == true }
        val n = pushed.size
        // A 3 s wait covers twelve 250 ms progress updates. The push count must not change,
        // because the OS advances the position on its own clock.
        delay(3000) // twelve ticks of play, each where the OS's own clock puts it
        assertEquals(n, pushed.size, "position ticks were pushed")
        player.pause()
        until("pause pushed") { !pushed.last().playing }
        val at = pushed.last().positionMs
        // This jump is measured from the position last pushed. 1.5 s is below the threshold, so
        // the OS keeps its old position.
        player.seekTo(at + 1500)
        delay(300)
        assertEquals(at, pushed.last().positionMs, "a 1.5 s jump was pushed")
        // This jump is also measured from at, not from the 1.5 s seek. Being 2.5 s away from what
        // the OS was told, it is pushed.
        player.seekTo(at + 2500) // 2.5 s from what the OS was told
        until("2.5 s jump pushed") { pushed.last().positionMs == at + 2500 }
        scope.cancel()
    }

    @Test
    fun osTransportReachesThePlayer() {
        val (_, os) = connect()
        player.setQueue(listOf(item("a"), item("b")))
        os.next(); until("next") { player.queue.value.index == 1 }
        // After next the player is playing, so togglePlay must turn playWhenReady off.
        os.togglePlay(); until("toggle") { !player.status.value.playWhenReady }
        os.play(); until("play") { player.status.value.playWhenReady }
        os.pause(); until("pause") { !player.status.value.playWhenReady }
        os.seekTo(30_000); until("seek") { player.progress.value.positionMs == 30_000L }
        // Only the position returning to 0 is checked, not which queue index is current.
        os.previous(); until("previous") { player.progress.value.positionMs == 0L }
        scope.cancel()
    }

    @Test
    fun onLinuxNoMediaSessionAndTheMacAndWindowsTiesStayIdle() = runBlocking {
        val log = Log()
        // Without a session factory, and on this platform, no media session is created. Together
        // with the two calls below, nothing is logged.
        assertNull(connectMediaSession(player, scope, log))
        MacDock.setDockIconVisible(false, log)
        assertTrue(clearJumpList().isSuccess)
        assertEquals(emptyList(), log.lines)
    }

    @Test
    fun linuxDesktopEntryPointsAtTheIconAndTheWmClass() = runBlocking {
        // Writes a 256-pixel PNG of the painter into the data dir, and a .desktop entry under
        // $XDG_DATA_HOME/applications, so the test environment must set XDG_DATA_HOME.
        installDesktopEntry(ColorPainter(Color.Red))
        val icon = File(eltavanDataDir(), "eltavan.png")
        val entry = File(System.getenv("XDG_DATA_HOME"), "applications/io.eltavan.desktop.desktop")
        assertEquals(256, ImageIO.read(icon).width)
        val text = entry.readText()
        // The entry must point at the icon's absolute path and name the WM class the main window
        // gets, so the desktop shell can match the window to the entry.
        assertTrue("Icon=${icon.absolutePath}\n" in text && "StartupWMClass=io-eltavan-desktop-MainKt\n" in text, text)
        // Passing null removes both the icon and the entry.
        syncLinuxDesktopEntry(null)
        assertFalse(icon.exists() || entry.exists())
    }
}
