package io.eltavan.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** On window activation, order the video surface just behind the window. */
class WindowActivationListener(private val windowScope: FrameWindowScope) : WindowAdapter() {
	override fun windowActivated(e: WindowEvent) {
		// Runs on every activation, keeping the surface directly beneath this window.
		videoUnderlay.orderJustBehind(windowScope.window)
	}
}
