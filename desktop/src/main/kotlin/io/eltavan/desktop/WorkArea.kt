/*
 * Computes sizes and positions for the main window from AWT screen data. workArea subtracts a
 * screen's insets from its bounds and never goes below the minimum window size.
 * linuxFloatingFrame, on Linux only, picks the screen under a saved absolute position and replaces
 * a saved frame that spans that screen with the screen's work area. AWT integers are used as dp
 * values directly throughout.
 */
package io.eltavan.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.Dimension
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Toolkit
import java.awt.Window

// Smallest allowed size of the main window.
private const val MIN_WIDTH_DP = 275
/**
 * These two values are also the floor that workArea coerces to, so a work area is never smaller
 * than the minimum window size.
 */
private const val MIN_HEIGHT_DP = 170

/**
 * The smallest size the window may be resized to.
 */
fun minimumWindowSize(): Dimension =
    Dimension(MIN_WIDTH_DP, MIN_HEIGHT_DP)

/**
 * The working area of the window's screen — monitor bounds minus reserved
 * edges such as panels — as DP size and position.
 */
fun workArea(window: Window): Pair<DpSize, WindowPosition> =
    workArea(window.graphicsConfiguration)

/**
 * AWT bounds and insets are used as DP values one-to-one, with no density conversion.
 */
private fun workArea(gc: GraphicsConfiguration): Pair<DpSize, WindowPosition> {
    // The bounds include the screen's origin, so on a second monitor the position is offset by
    // that screen's x and y.
    val bounds = gc.bounds
    val insets: Insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
    // Example: bounds 1920x1080 at (0, 0) with a 32-pixel top panel gives size 1920x1048 at
    // position (0, 32).
    val width = bounds.width - insets.left - insets.right
    val height = bounds.height - insets.top - insets.bottom
    // The coercion keeps the result at or above the minimum window size even when the insets eat
    // most of the screen.
    return DpSize(
        width.coerceAtLeast(MIN_WIDTH_DP).dp,
        height.coerceAtLeast(MIN_HEIGHT_DP).dp,
    ) to
        WindowPosition(
            (bounds.x + insets.left).dp,
            (bounds.y + insets.top).dp,
        )
}

/**
 * Whether [size] spans the whole bounds of [gc], comparing DP values with the
 * screen bounds directly.
 */
private fun coversSize(size: DpSize, gc: GraphicsConfiguration): Boolean =
    size.width.value >= gc.bounds.width && size.height.value >= gc.bounds.height

/**
 * The saved floating [size] / [position], normalised on Linux: a frame that
 * already spans its screen (the one containing [position], else the first
 * screen) is replaced by that screen's work area. Elsewhere the frame is
 * returned unchanged.
 */
fun linuxFloatingFrame(
    size: DpSize,
    position: WindowPosition,
): Pair<DpSize, WindowPosition> {
    // Frames on other platforms are never adjusted.
    if (!isLinux) return size to position
    // Each screen is represented by its default configuration. With no screens, the list is empty
    // and the frame is returned as saved.
    val devices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .map { it.defaultConfiguration }
    // A non-absolute position carries no coordinates, so it falls back to the first screen.
    val configuration = when (val absolute = position as? WindowPosition.Absolute) {
        null -> devices.firstOrNull()
        else ->
            devices.firstOrNull {
                // DP coordinates are truncated to whole values to test them against integer screen
                // bounds.
                it.bounds.contains(absolute.x.value.toInt(), absolute.y.value.toInt())
            } ?: devices.firstOrNull()
    }
    // A frame smaller than its screen is kept as saved; only a screen-spanning frame is replaced.
    if (configuration == null || !coversSize(size, configuration)) return size to position
    // Returns the chosen screen's work area, position included, so a spanning frame also moves to
    // the work area's corner.
    return workArea(configuration)
}
