package io.eltavan.desktop.media

import kmpcommon.log.Logger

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
