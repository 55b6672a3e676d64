/*
 * Declares the caption and traffic-light glyph sets and draws a caption glyph as 1 dp strokes in
 * the given colour, treating the canvas width as the side of a square.
 */
package io.eltavan.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The four caption-button glyphs the window's caption row draws itself.
 */
internal enum class CaptionGlyph { Minimize, Maximize, Restore, Close }

/** The glyphs the macOS traffic lights reveal on hover. */
internal enum class TrafficGlyph { Close, Minimize, Fullscreen }

/** Draws [glyph] in [ink], filling this square canvas. */
internal fun DrawScope.drawCaptionGlyph(glyph: CaptionGlyph, ink: Color) {
    val tint = ink
    // Only the width is read, so on a non-square canvas every glyph is still laid out w by w,
    // whatever the height.
    val w = size.width
    val stroke = 1.dp.toPx()
    when (glyph) {
        CaptionGlyph.Minimize -> drawLine(tint, Offset(0f, w / 2), Offset(w, w / 2), stroke)
        CaptionGlyph.Maximize -> drawRect(tint, style = Stroke(width = stroke))
        CaptionGlyph.Restore -> {
            // Restore draws a front box pushed down by the inset, then the back box's visible top
            // and right edges; on a 10 px canvas the inset is 2, so the front box is 8 by 8 at y 2
            // and the back edge runs along the top from x 2 to x 10.
            val inset = w * 0.2f
            drawRect(tint, topLeft = Offset(0f, inset), size = Size(w - inset, w - inset), style = Stroke(width = stroke))
            drawLine(tint, Offset(inset, inset), Offset(inset, 0f), stroke)
            drawLine(tint, Offset(inset, 0f), Offset(w, 0f), stroke)
            drawLine(tint, Offset(w, 0f), Offset(w, w - inset), stroke)
            drawLine(tint, Offset(w, w - inset), Offset(w - inset, w - inset), stroke)
        }
        // Close draws the square's two diagonals.
        CaptionGlyph.Close -> {
            drawLine(tint, Offset(0f, 0f), Offset(w, w), stroke)
            drawLine(tint, Offset(w, 0f), Offset(0f, w), stroke)
        }
    }
}
