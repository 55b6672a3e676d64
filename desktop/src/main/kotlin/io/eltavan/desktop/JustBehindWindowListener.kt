package io.eltavan.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** When the UI window is activated, pull the video underlay back in just behind it. */
private class JustBehindWindowListener(
    private val frameWindow: FrameWindowScope,
) : WindowAdapter() {
    /**
     * Activation can raise the UI window alone; this restores the underlay directly beneath it.
     */
    override fun windowActivated(e: WindowEvent) { videoUnderlay.orderJustBehind(frameWindow.window) }
}
