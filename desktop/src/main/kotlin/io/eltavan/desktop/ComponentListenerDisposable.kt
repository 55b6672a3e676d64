/*
 * Teardown for a window-size effect: removes the given component listener from the frame window,
 * then clears the graph's resizing flag.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.ui.AppGraph
import java.awt.event.ComponentListener

class ComponentListenerDisposable(
    private val windowScope: FrameWindowScope,
    private val windowSizeListener: ComponentListener,
    private val graph: AppGraph,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeComponentListener(windowSizeListener)
        // Clearing the flag here keeps it from staying true after disposal.
        graph.windowResizing.value = false
    }
}
