/*
 * Captures one window size and position, then writes that pair out through saveWindowPrefs when
 * save runs.
 */
package io.eltavan.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

/** Persists the current frame through [saveWindowPrefs]. */
internal class SaveWindowPrefsAction(
    private val size: DpSize,
    private val position: WindowPosition,
) {
    fun save() {
        // WindowSizeSaver calls this on the IO dispatcher, and never while fullscreen or zoomed.
        saveWindowPrefs(size, position)
    }
}
