/*
 * On dispose, removes the window listener and clears both the overlay press callback and the
 * underlay's owner window, detaching the video overlay from this window.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

import io.eltavan.ui.VideoOverlayNative

import java.awt.event.WindowListener

class WindowListenerDisposer(
    private val thisWindow: FrameWindowScope,
    private val stack: WindowListener,
) : DisposableEffectResult {
    override fun dispose() {
        thisWindow.window.removeWindowListener(stack)
        VideoOverlayNative.onOverlayPress = null
        videoUnderlay.ownerWindow = null
    }
}
