package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/** Shows the window whenever a link arrives on [linkArrivals]. */
private class LinkArrivalWatch(
    private val windowState: WindowState,
    private val windowVisible: MutableState<Boolean>,
) {
    suspend fun watch() {
        // Every arrival is handled the same way; the Unit payload carries no link data.
        showWindowRequests.collect(LinkArrivalCollector(windowState, windowVisible))
    }
}
