/*
 * Forwards whether the window is visible and not minimized to the app graph's pip, as a foreground
 * or hidden event.
 */
package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import io.eltavan.ui.AppGraph

internal suspend fun updatePipVisibility(
    windowState: WindowState,
    graphState: MutableState<AppGraph?>,
    windowVisibleState: MutableState<Boolean>,
) {
    // Returns without doing anything when there is no graph yet or it has no pip.
    val pip = graphState.value?.pip ?: return
    if (windowVisibleState.value && !windowState.isMinimized) {
        pip.onEnterForeground()
    } else {
        pip.onWindowHidden()
    }
}
