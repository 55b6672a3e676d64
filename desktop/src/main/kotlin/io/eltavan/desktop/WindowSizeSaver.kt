package io.eltavan.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Given a settled frame, notes the floating geometry and — unless the window is
 * fullscreen or zoomed — persists size and position on the IO dispatcher.
 */
internal class WindowSizeSaver(
    private val frame: DesktopFrame,
) {
    suspend fun onChange(pair: Pair<DpSize, WindowPosition>) {
        val (size, position) = pair
        // Under collectLatest a newer change cancels this wait, so only a frame unchanged for 500
        // ms is saved.
        delay(500L)
        frame.noteFloatingIfIdle()
        // Fullscreen or zoomed geometry is never persisted.
        if (frame.fullscreen || frame.zoomed) return
        withContext(Dispatchers.IO) { SaveWindowPrefsAction(size, position).save() }
    }
}
