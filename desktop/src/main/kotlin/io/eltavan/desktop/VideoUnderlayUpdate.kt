package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/**
 * Recompute whether the video surface should show: only while the window is
 * visible AND not minimized. Cheap and idempotent; call it whenever visibility
 * or the window-state flag may have changed.
 */
internal fun updateVideoUnderlayShown(windowState: WindowState, windowVisible: MutableState<Boolean>) {
    videoUnderlay.setShown(windowVisible.value && !windowState.isMinimized)
}
