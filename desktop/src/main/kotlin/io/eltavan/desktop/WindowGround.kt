package io.eltavan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.window.FrameWindowScope

import io.eltavan.ui.darkDesignColors
import io.eltavan.ui.lightDesignColors

/**
 * Sets the AWT window's and content pane's background to `color`.
 * Compose's Box background never reaches the window layer.
 */
@Composable
fun FrameWindowScope.paintWindowGround(color: Color) {
    // Rebuilt only when `color` changes. `true` keeps the alpha channel.
    val awt = remember(color) { java.awt.Color(color.toArgb(), true) }
    SideEffect {
        // SideEffect runs after every composition. The check skips writes when the ground already
        // matches.
        if (window.background != awt) {
            window.background = awt
            window.contentPane.background = awt
        }
    }
}

/** The window ground tone for the given theme. */
fun groundColorFor(dark: Boolean) =
    if (dark) darkDesignColors.surface else lightDesignColors.surfaceElevated
