package io.eltavan.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.Taskbar
import kmpcommon.log.Logger

private fun setDockIcon(dockTile: Painter) {
    // Any failure is only logged as a warning, never thrown.
    runCatching {
        if (Taskbar.isTaskbarSupported()) {
            val taskbar = Taskbar.getTaskbar()
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                // Density 128/24 (about 5.33) renders 24 dp as 128 px, inside a 192×192 px image.
                taskbar.iconImage = dockTile.toAwtImage(Density(128f / 24f), LayoutDirection.Ltr, Size(192f, 192f))
            }
        }
    }.onFailure { rootLogger.fork("dock").log(Logger.Level.WARN, "dock icon set failed", it) }
}
