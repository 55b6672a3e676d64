package io.eltavan.desktop

import androidx.compose.ui.graphics.painter.Painter
import kmpcommon.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A failed install is only logged at WARN and never thrown, so the caller carries on.
 */
internal suspend fun installDesktopEntry(logo: Painter) {
    // Rasterize the logo on the calling thread; only the file work goes off-thread.
    // A .deb install gets no PNG.
    val logoPng = if (isLinuxDebInstall) null else logo.rasterize(256, 0.875f)
    withContext(Dispatchers.IO) {
        runCatching { syncLinuxDesktopEntry(logoPng) }
            .onFailure { rootLogger.fork("desktop-entry").log(Logger.Level.WARN, "desktop entry install failed", it) }
    }
}
