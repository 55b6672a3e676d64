package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import io.eltavan.quickjs.QuickJsRuntime

/**
 * The two flags are exact opposites: timers go to background exactly when the underlay is hidden.
 */
internal suspend fun updateVideoUnderlay(
    windowState: WindowState,
    windowVisibleState: MutableState<Boolean>,
) {
    // The underlay is shown only while the window is visible and not minimized.
    videoUnderlay.setShown(windowVisibleState.value && !windowState.isMinimized)

    // JS timers run in background mode while the window is hidden or minimized.
    QuickJsRuntime.setTimersInBackground(!windowVisibleState.value || windowState.isMinimized)
}
