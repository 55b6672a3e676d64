package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.player.QueueState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates [queueNotEmpty] from the player's queue-state flow and resets
 * [miniOpen] whenever the queue empties.
 */
internal class MiniOpenCollector(
    private val queueNotEmpty: MutableState<Boolean>,
    private val miniOpen: MutableState<Boolean>,
) : FlowCollector<QueueState> {
    override suspend fun emit(value: QueueState) {
        queueNotEmpty.value = value.items.isNotEmpty()
        // Only an empty queue changes miniOpen, forcing it closed; a non-empty queue leaves it as
        // it was.
        if (!queueNotEmpty.value) miniOpen.value = false
    }
}
