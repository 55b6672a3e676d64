package io.eltavan.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.Taskbar
import kmpcommon.log.Logger

/**
 * Sets the app icon in the Dock or taskbar where the platform supports it.
 * Failures are only logged.
 */
internal suspend fun setDockIcon(dockTile: Painter) {
    // Catching Throwable means no failure here, including errors from AWT or the image conversion,
    // ever reaches the caller.
    try {
        // Platforms without a taskbar or without icon support return silently, with nothing
        // logged.
        if (!Taskbar.isTaskbarSupported()) return
        val taskbar = Taskbar.getTaskbar()
        if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) return
        // 192 × 5.3333335 ≈ 1024 px per side.
        val size = Size(192f, 192f)
        taskbar.iconImage = dockTile.toAwtImage(Density(5.3333335f), LayoutDirection.Ltr, size)
    } catch (e: Throwable) {
        // Only a warning is logged, and the icon stays unchanged.
        rootLogger.fork("dock").log(Logger.Level.WARN, "dock icon set failed", e)
    }
}
