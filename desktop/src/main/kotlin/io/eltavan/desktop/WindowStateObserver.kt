package io.eltavan.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.collectLatest

/**
 * Debounces size/position changes and hands only the latest one to
 * [WindowSizeSaver].
 */
private class WindowStateObserver(
    private val windowState: WindowState,
    private val frame: DesktopFrame,
) {
    suspend fun observe() {
        val sizeSaver = WindowSizeSaver(frame)
        // snapshotFlow emits only when the pair changes; collectLatest cancels any pending save
        // once a newer pair arrives.
        snapshotFlow { windowState.size to windowState.position }
            .collectLatest(sizeSaver::onChange)
    }
}
