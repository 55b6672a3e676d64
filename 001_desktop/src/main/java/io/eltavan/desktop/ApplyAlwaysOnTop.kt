package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

/** Apply the pinned-on-top preference to the native window and its video underlay, then
 *  re-stack the underlay just behind the native window. */
private fun applyAlwaysOnTop(frameWindow: FrameWindowScope, alwaysOnTop: MutableState<Boolean>) {
    frameWindow.window.isAlwaysOnTop = alwaysOnTop.value
    // The underlay gets the same flag so both windows share a stacking layer.
    videoUnderlay.frame.isAlwaysOnTop = alwaysOnTop.value
    videoUnderlay.orderJustBehind(frameWindow.window)
}
