/*
 * Clears the graph's window-resizing flag after a 300 ms pause.
 */
package io.eltavan.desktop

import io.eltavan.ui.AppGraph
import kotlinx.coroutines.delay

internal suspend fun resetWindowResizing(graph: AppGraph) {
	delay(300)
	graph.windowResizing.value = false
}
