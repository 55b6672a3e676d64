package io.eltavan.desktop

import java.awt.image.BufferedImage
import kmpcommon.log.Logger

/** Installs the Linux desktop entry and icon, logging a warning if that fails. */
internal class DesktopEntryInstall(
    private val image: BufferedImage,
) {
    suspend fun install() {
        // Any failure is logged as a warning and swallowed, so callers never see it.
        runCatching { installLinuxDesktopEntry(image) }
            .onFailure { rootLogger.fork("desktop-entry").log(Logger.Level.WARN, "desktop entry install failed", it) }
    }
}
