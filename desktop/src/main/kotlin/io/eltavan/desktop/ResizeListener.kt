/*
 * Records each new window size, then marks the graph as resizing and emits a pulse, which
 * watchResizes uses to clear the flag later.
 */
package io.eltavan.desktop

import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.ui.AppGraph
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow

class ResizeListener(
	private val windowScope: FrameWindowScope,
	private val lastW: Ref.IntRef,
	private val lastH: Ref.IntRef,
	private val graph: AppGraph,
	private val resizePulse: MutableSharedFlow<Unit>
) : ComponentAdapter() {

	override fun componentResized(e: ComponentEvent) {
		val w = windowScope.window.width
		val h = windowScope.window.height
		// Events with an unchanged size are dropped, so they neither set the flag nor emit.
		if (w == lastW.element && h == lastH.element) return
		// A negative last width means this is the first event: only record the size.
		val first = lastW.element < 0
		lastW.element = w
		lastH.element = h
		if (first) return
		graph.windowResizing.value = true
		// tryEmit never suspends, and its result is ignored.
		resizePulse.tryEmit(Unit)
	}
}
