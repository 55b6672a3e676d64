package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A link arrived: make the window visible and bring a minimized window forward.
 */
internal class LinkArrivalCollector(
    private val windowState: WindowState,
    private val windowVisible: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        windowVisible.value = true
        // Visibility alone leaves a minimized window minimized, so it is restored as well.
        windowState.isMinimized = false
    }
}
