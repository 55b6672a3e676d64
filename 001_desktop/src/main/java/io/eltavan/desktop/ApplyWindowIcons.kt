package io.eltavan.desktop

import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.FrameWindowScope

/**
 * Push a multi-resolution icon set through the backing AWT Frame, so each surface can pick
 * the resolution closest to its native size instead of scaling a single bitmap.
 */
private fun applyWindowIcons(frameWindow: FrameWindowScope, windowIcon: Painter) {
    val frame = frameWindow.window
    // Nine sizes from 16 to 256 px, each rasterized separately from the same painter.
    frame.iconImages = listOf(16, 20, 24, 32, 40, 48, 64, 128, 256).map { rasterize(windowIcon, it) }
}
