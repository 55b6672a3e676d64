package io.eltavan.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/**
 * Runs until cancelled, because snapshotFlow never completes on its own.
 */
internal suspend fun observeWindowSize(
    windowState: WindowState,
    desktopFrame: DesktopFrame,
) {
    // collectLatest(not collect): each new bounds sample cancels an
    // in-flight save, so a drag persists only the settled size, not
    // every intermediate frame. delay() is the settle interval.
    snapshotFlow { windowState.size to windowState.position }
        .collectLatest { (size, position) ->
            delay(500)
            // Runs for every settled sample, before the fullscreen/zoomed check, so those states
            // reach it too.
            desktopFrame.noteFloatingIfIdle()
            // Fullscreen and zoomed bounds aren't saved.
            if (!desktopFrame.fullscreen && !desktopFrame.zoomed) {
                // Only the file write leaves the collector's dispatcher.
                withContext(Dispatchers.IO) { saveWindowPrefs(size, position) }
            }
        }
}
