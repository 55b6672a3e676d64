package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.player.QueueState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors the queue's emptiness into [queueNotEmpty] and closes the mini player
 * whenever the queue empties.
 */
internal class QueueCollector(
    private val queueNotEmpty: MutableState<Boolean>,
    private val miniOpen: MutableState<Boolean>,
) : FlowCollector<QueueState> {
    override suspend fun emit(value: QueueState) {
        queueNotEmpty.value = value.items.isNotEmpty()
        // Only closes the mini player on an empty queue; a non-empty queue never reopens it.
        if (!queueNotEmpty.value) miniOpen.value = false
    }
}
