package io.eltavan.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
private fun WindowsCaptionButton(
    label: String,
    glyph: CaptionGlyph,
    ink: Color,
    onClick: () -> Unit
) {
    // The clickable shares this source, so its hover events drive the hover background. With no
    // indication, that background is the only visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Each button is 48dp wide and as tall as its parent. Focus is turned off, so Tab never lands
    // on it.
    Box(
        modifier = Modifier
            .width(48.dp)
            .fillMaxHeight()
            .background(if (hovered) ink.copy(alpha = 0.1f) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .focusProperties { canFocus = false }
            .semantics { role = Role.Button; text = AnnotatedString(label) },
        contentAlignment = Alignment.Center
    ) {
        val tint = ink
        Canvas(Modifier.size(width = 10.dp, height = 10.dp)) {
            // The canvas is square, so w serves as both width and height.
            val w = size.width
            val stroke = 1.dp.toPx()
            when (glyph) {
                CaptionGlyph.Minimize -> drawLine(tint, Offset(0f, w / 2), Offset(w, w / 2), stroke)
                CaptionGlyph.Maximize -> drawRect(tint, style = Stroke(width = stroke))
                CaptionGlyph.Restore -> {
                    // Restore draws a front square moved down by inset, then traces only the back
                    // square's edges above and right of it. At w = 10px: inset = 2, front square
                    // at (0,2) sized 8, back path (2,2)→(2,0)→(10,0)→(10,8)→(8,8).
                    val inset = w * 0.2f
                    drawRect(tint, topLeft = Offset(0f, inset), size = Size(w - inset, w - inset), style = Stroke(width = stroke))
                    drawLine(tint, Offset(inset, inset), Offset(inset, 0f), stroke)
                    drawLine(tint, Offset(inset, 0f), Offset(w, 0f), stroke)
                    drawLine(tint, Offset(w, 0f), Offset(w, w - inset), stroke)
                    drawLine(tint, Offset(w, w - inset), Offset(w - inset, w - inset), stroke)
                }
                CaptionGlyph.Close -> {
                    drawLine(tint, Offset(0f, 0f), Offset(w, w), stroke)
                    drawLine(tint, Offset(w, 0f), Offset(0f, w), stroke)
                }
            }
        }
    }
}

@Composable
private fun MacTrafficLight(
    color: Color,
    label: String,
    glyph: TrafficGlyph,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // clearAndSetSemantics drops any descendant semantics, so only the label and button role are
    // exposed.
    Box(
        modifier = Modifier
            .size(13.dp)
            .clip(CircleShape)
            .background(color)
            .drawWithContent {
                drawContent()
                // The glyph only shows while the pointer is over the light.
                if (hovered) {
                    drawTrafficGlyph(glyph)
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .focusProperties { canFocus = false }
            .clearAndSetSemantics { text = AnnotatedString(label); role = Role.Button }
    )
}

private fun DrawScope.drawTrafficGlyph(glyph: TrafficGlyph) {
    val center = Offset(size.width / 2f, size.height / 2f)
    val stroke = 1.15.dp.toPx()
    // ARGB with alpha 0xB3 (179/255, about 70%), so the light's colour shows through the glyph.
    val ink = Color(0xB3522E2A)
    when (glyph) {
        TrafficGlyph.Close -> {
            // The cross spans 32% of the light's width, centred.
            val radius = size.width * 0.16f
            drawLine(ink, Offset(center.x - radius, center.y - radius), Offset(center.x + radius, center.y + radius), stroke)
            drawLine(ink, Offset(center.x - radius, center.y + radius), Offset(center.x + radius, center.y - radius), stroke)
        }
        TrafficGlyph.Minimize -> {
            drawLine(ink, Offset(center.x - size.width * 0.22f, center.y), Offset(center.x + size.width * 0.22f, center.y), stroke)
        }
        TrafficGlyph.Zoom -> {
            val outer = size.width * 0.28f
            // Eight points alternating between outer and inner radii give a four-pointed star. For
            // a 13px light: outer ≈ 3.64px, inner ≈ 1.27px.
            val inner = outer * 0.35f
            val path = Path().apply {
                moveTo(center.x, center.y - outer); lineTo(center.x + inner, center.y - inner); lineTo(center.x + outer, center.y)
                lineTo(center.x + inner, center.y + inner); lineTo(center.x, center.y + outer); lineTo(center.x - inner, center.y + inner)
                lineTo(center.x - outer, center.y); lineTo(center.x - inner, center.y - inner); close()
            }
            drawPath(path, ink)
        }
    }
}
