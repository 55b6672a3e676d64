package io.eltavan.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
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
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun WindowsCaptionButton(
    label: String,
    glyph: CaptionGlyph,
    ink: Color,
    onClick: () -> Unit
) {
    // One source feeds both hoverable and clickable, so the hover state read below tracks the same
    // pointer interactions that trigger the click.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val isClose = glyph == CaptionGlyph.Close
    // Only the close button flips its glyph to white, to stay readable on the red hover fill.
    val baseInk = if (isClose && hovered) Color.White else ink
    // The unhovered case is checked first, so even the close button stays transparent until the
    // pointer is over it.
    val hoverBg = when {
        !hovered -> Color.Transparent
        isClose -> Color(0xFFC42B1C)
        else -> ink.copy(alpha = 0.10f)
    }
    Box(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .background(hoverBg)
            .semantics { contentDescription = label }
            .hoverable(interactions)
            .clickable(interactions, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(10.dp)) { drawCaptionGlyph(glyph, baseInk) }
    }
}

/**
 * macOS-style traffic light: a colored dot that reveals its glyph on hover.
 */
@Composable
private fun MacTrafficLight(
    color: Color,
    label: String,
    glyph: TrafficGlyph,
    onClick: () -> Unit
) {
    // Shared by hoverable and clickable so that hovering reveals the glyph drawn below.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color)
            .drawWithContent {
                // Content is drawn first, so the glyph lands on top of the clipped colored dot.
                drawContent()
                if (hovered) drawTrafficGlyph(glyph)
            }
            .hoverable(interactions)
            .focusProperties { canFocus = false }
            .clickable(interactions, indication = null, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics { contentDescription = label },
    )
}

private fun DrawScope.drawTrafficGlyph(glyph: TrafficGlyph) {
    // Alpha 0x99 is 153/255, about 60% black, letting the dot color show through the glyph.
    val ink = Color(0x99000000)
    val stroke = 1.2.dp.toPx()
    val c = size.center

    // Draws a segment given as offsets from the center
    fun line(dx0: Float, dy0: Float, dx1: Float, dy1: Float) {
        drawLine(
            ink,
            Offset(c.x + dx0, c.y + dy0),
            Offset(c.x + dx1, c.y + dy1),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }

    when (glyph) {
        TrafficGlyph.Close -> {
            // A half-extent of 2.2dp makes an X about 4.4dp wide inside the 12dp dot.
            val s = 2.2.dp.toPx()
            line(-s, -s, s, s)
            line(s, -s, -s, s)
        }
        TrafficGlyph.Minimize -> {
            val s = 3.0.dp.toPx()
            line(-s, 0f, s, 0f)
        }
        // Drawn as a plus sign, 6dp across.
        TrafficGlyph.Fullscreen -> {
            val s = 3.0.dp.toPx()
            line(-s, 0f, s, 0f)
            line(0f, -s, 0f, s)
        }
    }
}
