@file:JvmName("DesktopFrameKt")

package io.eltavan.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.Toolkit

/** Work area (bounds minus insets, at least 320x480) of the window's screen, as Dp size + position, for the bounded fit. */
fun workArea(w: java.awt.Window): Pair<DpSize, WindowPosition> {
  val gc = w.graphicsConfiguration
  val b = gc.bounds
  val i = Toolkit.getDefaultToolkit().getScreenInsets(gc)
  // Pixels are used directly as Dp. For example, 1920x1080 bounds at (0,0) with a 40 bottom inset
  // give 1920x1040 at (0,0), and a 300-wide area becomes 320.
  val width = (b.width - i.left - i.right).coerceAtLeast(320)
  val height = (b.height - i.top - i.bottom).coerceAtLeast(480)
  return DpSize(width.dp, height.dp) to WindowPosition(
    (b.x + i.left).dp,
    (b.y + i.top).dp,
  )
}
