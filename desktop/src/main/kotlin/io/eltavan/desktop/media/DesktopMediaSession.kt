package io.eltavan.desktop.media

import io.eltavan.player.Player
import io.eltavan.player.isPlaying
import kmpcommon.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * OS media-session bridge. Pushes the app's [io.eltavan.player.Player] state to the OS
 * "Now Playing" surface and routes media keys back through [MediaSessionCommands].
 *
 * Only macOS has a backend ([MacNowPlayingSession]); on other systems, or when the bridge
 * fails to start, [create] returns null and the player keeps playing without OS integration.
 *
 * Callers call [update] whenever the displayed player state changes.
 */
interface DesktopMediaSession {
    /**
     * Receives full snapshots. connectMediaSession leaves out position-only ticks.
     */
    fun update(state: MediaSessionState)

    companion object {
        /**
         * The platform backend for the current OS (detected from `os.name`), or null when
         * there is none or it fails to start.
         */
        fun create(commands: MediaSessionCommands, logger: Logger?): DesktopMediaSession? {
            // If os.name is missing, no session is created.
            val os = System.getProperty("os.name")?.lowercase() ?: return null
            return when {
                // Any exception from the constructor is logged and turned into null, so playback
                // goes on without the bridge.
                os.contains("mac") -> runCatching { MacNowPlayingSession(commands, logger) }
                    .onFailure { logger?.log(Logger.Level.WARN, "macOS Now Playing bridge unavailable — media keys dead", it) }
                    .getOrNull()
                else -> null
            }
        }
    }
}

/**
 * Wires the player's state to the OS media session and the OS transport back to the
 * player.
 *
 * Returns the bridge handle, or null when there is no media session for this OS.
 * [create] makes the session ([DesktopMediaSession.create] unless a test passes its own).
 *
 * [Player] state in → [MediaSessionState] out: `title`/`artist` come from the current
 * queue item, and an update is only pushed when something other than the position changed
 * or the position jumped away from where it was expected to be.
 * OS transport in → [Player]: play/pause/togglePlay/next/previous/seekTo are launched in
 * [scope].
 */
fun connectMediaSession(player: Player, scope: CoroutineScope, logger: Logger?, create: (MediaSessionCommands, Logger?) -> DesktopMediaSession? = DesktopMediaSession::create): DesktopMediaSession? {
    // Each callback only launches a coroutine in scope, so the OS caller returns before the player
    // acts.
    val session = create(object : MediaSessionCommands {
        override fun togglePlay() { scope.launch { togglePlayAction(player) } }
        override fun play() { scope.launch { playAction(player) } }
        override fun pause() { scope.launch { pauseAction(player) } }
        override fun next() { scope.launch { nextAction(player) } }
        override fun previous() { scope.launch { previousAction(player) } }
        override fun seekTo(positionMs: Long) { scope.launch { seekToAction(player, positionMs) } }
    }, logger) ?: return null

    // One combined snapshot of status+queue+progress+config, pushed to the session
    // by a single collector.
    scope.launch {
        var last: MediaSessionState? = null
        var lastAtMs = 0L
        // combine emits only after all four flows have produced a value.
        combine(player.status, player.queue, player.progress, player.config) { status, queue, progress, config ->
            MediaSessionState(
                title = queue.currentItem?.displayTitle,
                artist = queue.currentItem?.displaySubtitle,
                playing = status.state.isPlaying,
                positionMs = progress.positionMs,
                durationMs = progress.durationMs.takeIf { it > 0L },
                speed = config.speed,
                hasItem = queue.currentItem != null,
            )
        }.collect { state ->
            // The OS interpolates elapsed time from the reported position and speed, so
            // plain position ticks are not pushed. An update goes out when anything but
            // the position changed, or when the position is more than 2 s away from
            // where the last pushed state predicts it (e.g. after a seek).
            val now = System.currentTimeMillis()
            val cur = last
            val expectedPositionMs = when {
                cur == null -> null  // first push, nothing to compare against
                // Example: last push at 10,000 ms, speed 1.5, 4,000 ms later gives an expected
                // 16,000 ms. A tick at 16,500 ms is not pushed; a seek to 30,000 ms is.
                cur.playing -> cur.positionMs + ((now - lastAtMs) * cur.speed).toLong()
                else -> cur.positionMs  // paused: position is static; any change is a seek
            }
            // This compares every field except positionMs, which the drift check handles.
            val changed = cur == null ||
                cur.copy(positionMs = 0L) != state.copy(positionMs = 0L)
            val drifted = expectedPositionMs != null &&
                kotlin.math.abs(state.positionMs - expectedPositionMs) > 2000L
            if (changed || drifted) {
                session.update(state)
                // last and lastAtMs change only on a push, so the prediction stays anchored to
                // what the OS was told.
                last = state
                lastAtMs = now
            }
        }
    }
    return session
}
