package io.eltavan.desktop.media

/** The transport actions an OS media surface can request. */
interface MediaSessionCommands {
    fun togglePlay()
    fun play()
    fun pause()
    fun next()
    fun previous()
    /**
     * The value is forwarded unchanged to seekToAction.
     */
    fun seekTo(positionMs: Long)
}
