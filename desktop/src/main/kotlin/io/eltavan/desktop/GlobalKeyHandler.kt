/*
 * Routes window key events. Key-down events go to the global shortcut handler first, and only if
 * it declines are F5 or Ctrl/Cmd+R treated as a refresh request on the current graph. Returning
 * true marks the event as consumed.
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

// Window-level key routing: the global shortcuts first, then the
// "refresh app" bindings.
internal class GlobalKeyHandler(
    private val frame: DesktopFrame,
    private val graphDelegate: MutableState<AppGraph?>,
) : (KeyEvent) -> Boolean {

    private fun handleKey(event: KeyEvent): Boolean {
        // Only key-down events are handled; every other event type passes through unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        // Both values are null while no graph is set, and are passed on as nulls.
        val player = graphDelegate.value?.player
        val nowPlayingOpen = graphDelegate.value?.pip?.nowPlayingOpen
        if (handleGlobalShortcut(event, player, nowPlayingOpen, frame)) return true
        // Refresh app — F5 or Ctrl/Cmd+R.
        val refresh = event.key == Key.F5 || ((event.isMetaPressed || event.isCtrlPressed) && event.key == Key.R)
        if (refresh) graphDelegate.value?.requestRefresh()
        // Refresh keys are consumed even when there is no graph to refresh.
        return refresh
    }

    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }
}
