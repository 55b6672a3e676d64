package io.eltavan.desktop

/**
 * The four caption-button glyphs the window's caption row draws itself.
 */
private enum class CaptionGlyph { Minimize, Maximize, Restore, Close }
