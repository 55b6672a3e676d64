package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

internal suspend fun handleShowWindowRequests(
    windowState: WindowState,
    windowVisibleState: MutableState<Boolean>,
) {
    showWindowRequests.collect {
        // A reopen marks the window visible, clears minimized and raises
        // the AWT window explicitly if it is showing.
        windowVisibleState.value = true
        windowState.isMinimized = false
        // Skipped when mainWindow is null or not showing; only the flags above change then.
        mainWindow?.takeIf { it.isShowing }?.toFront()
    }
}
