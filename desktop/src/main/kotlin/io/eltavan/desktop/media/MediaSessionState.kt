package io.eltavan.desktop.media

/** The desktop "now playing" state pushed to the OS Now-Playing surface. */
data class MediaSessionState(
    val title: String?,
    val artist: String?,
    val playing: Boolean,
    val positionMs: Long,
    val durationMs: Long?,
    val speed: Float,
    val hasItem: Boolean,
)
