package io.eltavan.desktop

import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.ui.AppGraph
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Watches the top window for size changes, sets
 * [io.eltavan.ui.AppGraph.windowResizing] and pulses [resizePulse] so the
 * settle coroutine can drop the flag again after a short quiet period.
 * The first size seen only seeds [lastW] and [lastH].
 */
internal class WindowResizeListener(
    private val windowScope: FrameWindowScope,
    private val lastW: Ref.IntRef,
    private val lastH: Ref.IntRef,
    private val graph: AppGraph,
    private val resizePulse: MutableSharedFlow<Unit>,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        val w = windowScope.window.width
        val h = windowScope.window.height
        // Equal sizes are ignored, so repeated events or moves without a size change never set the
        // resizing flag.
        if (w == lastW.element && h == lastH.element) return
        // A negative lastW means no size has been seen yet, so callers must seed it below zero.
        val first = lastW.element < 0
        lastW.element = w
        lastH.element = h
        if (first) return // initial placement, not a user resize
        graph.windowResizing.value = true
        resizePulse.tryEmit(Unit)
    }
}
