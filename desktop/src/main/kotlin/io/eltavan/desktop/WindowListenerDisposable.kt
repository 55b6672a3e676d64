/*
 * Teardown for a window effect: removes the given window listener from the frame window, then
 * unregisters the native overlay-press callback by setting it to null.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.ui.VideoOverlayNative
import java.awt.event.WindowListener

class WindowListenerDisposable(
    private val windowScope: FrameWindowScope,
    private val stackListener: WindowListener,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowListener(stackListener)
        VideoOverlayNative.setOnOverlayPress(null)
    }
}
