/*
 * Keeps a transparent Compose window's background in step with its renderer on Windows. A
 * composable starts the work once per window. The plain function applies the colour and registers
 * itself to run again on each renderer change.
 */
package io.eltavan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Color
import javax.swing.UIManager
import org.jetbrains.skiko.GraphicsApi

/** [followRendererTransparency] for this window scope's window. */
@Composable
internal fun FrameWindowScope.followRendererTransparency() {
    val window = window
    LaunchedEffect(window) { followRendererTransparency(window) }
}

/**
 * On Windows only Direct3D draws a transparent window; under any other renderer (a fallback to
 * OpenGL or software) the see-through ground would show black, so the window turns opaque in
 * the ground colour. Applied now and again whenever the renderer changes.
 */
internal fun followRendererTransparency(window: ComposeWindow) {
    if (!isWindows) return
    fun sync() {
        // Windows created opaque are left alone.
        if (!window.isTransparent) return
        val ground = if (window.renderApi == GraphicsApi.DIRECT3D) {
            Color(0, 0, 0, 0)
        } else {
            // Color(int) ignores the alpha byte, so this ground is opaque even when the source
            // colour is not.
            Color((UIManager.getColor("Panel.background") ?: Color(groundColorFor(true).toArgb())).rgb)
        }
        if (window.background != ground) {
            window.background = ground
            window.contentPane.background = ground
        }
    }
    sync()
    window.onRenderApiChanged(::sync)
}
