package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

import io.eltavan.ui.AppGraph

import java.awt.event.ComponentListener

// Removes the window resize listener and resets the resizing flag.
class ComponentListenerDisposer(
    private val thisWindow: FrameWindowScope,
    private val listener: ComponentListener,
    private val graph: AppGraph,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before the reset, so no later callback from it can overwrite the
        // false.
        thisWindow.window.removeComponentListener(listener)
        // Clear on dispose so a stale true doesn't remain.
        graph.windowResizing.value = false
    }
}
