/*
 * Turns key-down events into window actions, toggling fullscreen or asking the app graph to
 * refresh, and returns true when the event is consumed.
 */
package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.eltavan.ui.AppGraph

internal class KeyShortcutHandler(
	private val frame: DesktopFrame,
	private val graph: MutableState<AppGraph?>,
) : (KeyEvent) -> Boolean {
	override fun invoke(event: KeyEvent): Boolean {
		// Release events return false, so each press acts only once.
		if (event.type != KeyEventType.KeyDown) return false
		return when {
			// Escape only leaves fullscreen; otherwise it falls through unconsumed.
			event.key == Key.Escape && frame.fullscreen -> {
				frame.toggleFullscreen(); true
			}
			(event.isMetaPressed && event.isCtrlPressed && event.key == Key.F) -> {
				frame.toggleFullscreen(); true
			}
			(event.key == Key.F5) || ((event.isMetaPressed || event.isCtrlPressed) && event.key == Key.R) -> {
				// Still consumed while no graph exists yet.
				graph.value?.requestRefresh()
				true
			}
			else -> false
		}
	}
}
