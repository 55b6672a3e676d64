/*
 * Queues file-open requests that may arrive before the app graph exists. They stay in an unbounded
 * channel until a single collector drains them as a flow.
 */
package io.eltavan.desktop

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Files to open (launch files, the OS's open-file events, later launches' files), as batches of
 * `file:` URI strings. Batches wait here until the graph exists and [uris] is collected.
 */
object IncomingFiles {
    /**
     * The channel is unbounded, so trySend does not fail for lack of room and open can stay
     * non-suspending.
     */
    private val batches = Channel<List<String>>(Channel.UNLIMITED)

    /** Each batch once, to one collector; a restarted collector gets what is still queued. */
    val uris: Flow<List<String>> = batches.receiveAsFlow()

    /** Queues [uris]; an empty batch is ignored. Never suspends. */
    fun open(uris: List<String>) {
        if (uris.isNotEmpty()) batches.trySend(uris)
    }
}
