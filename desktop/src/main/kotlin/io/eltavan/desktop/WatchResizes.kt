/*
 * Each pulse restarts the 300 ms reset, so the flag clears only once pulses stop; a null graph
 * returns at once.
 */
package io.eltavan.desktop

import io.eltavan.ui.AppGraph
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun watchResizes(graph: AppGraph?, resizePulse: MutableSharedFlow<Unit>) {
	graph ?: return
	resizePulse.collectLatest { resetWindowResizing(graph) }
}
