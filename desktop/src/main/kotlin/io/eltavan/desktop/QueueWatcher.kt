package io.eltavan.desktop

import androidx.compose.runtime.MutableState

import io.eltavan.ui.AppGraph

/**
 * Follows the player's queue for as long as the graph exists, keeping the "queue not empty" flag and
 * the mini-player's open state in line with it.
 */
internal suspend fun watchQueue(
    graphState: MutableState<AppGraph?>,
    queueNotEmptyState: MutableState<Boolean>,
    miniOpenState: MutableState<Boolean>,
) {
    // The graph is read once. If it is still null, this returns at once and nothing is watched.
    val player = graphState.value?.player ?: return
    player.queue.collect { queue ->
        val nonEmpty = queue.items.isNotEmpty()
        queueNotEmptyState.value = nonEmpty
        // The mini-player opens when the queue fills and closes when it drains.
        miniOpenState.value = nonEmpty
    }
}
