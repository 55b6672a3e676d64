package io.eltavan.desktop

import androidx.compose.ui.graphics.painter.Painter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rasterizes the logo and installs the desktop entry with it on the IO dispatcher. */
private class LogoRasterizer(
    private val logo: Painter,
) {
    suspend fun rasterizeLogo() {
        val image = logo.rasterize(256)
        // Only the install moves to IO; rasterizing above stays on the calling dispatcher.
        withContext(Dispatchers.IO) { DesktopEntryInstall(image).install() }
    }
}
