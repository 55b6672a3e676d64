package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.ui.AppGraph

/** Watches the queue; see [QueueCollector] for what each emission does. */
private class QueueWatch(
    private val graphState: MutableState<AppGraph?>,
    private val queueNotEmpty: MutableState<Boolean>,
    private val miniOpen: MutableState<Boolean>,
) {
    suspend fun watch() {
        // The graph is read once here; if it is null, nothing is collected.
        val player = graphState.value?.player ?: return
        player.queue.collect(QueueCollector(queueNotEmpty, miniOpen))
    }
}
