package io.eltavan.desktop

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Decodes Up/Down/Left/Right key-downs into focus traversal on [rootFocusManager].
 *  Plain arrows only; chords with Ctrl, Meta or Alt are not handled here. */
private class FocusArrowKeyHandler(
    private val rootFocusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts, so one press moves focus once rather than on both down and up.
        if (event.type != KeyEventType.KeyDown) return false
        // Chords are returned unconsumed so other handlers still receive them.
        if (event.isCtrlPressed || event.isMetaPressed || event.isAltPressed) return false
        val direction = when (event.key) {
            Key.DirectionUp -> FocusDirection.Up
            Key.DirectionDown -> FocusDirection.Down
            Key.DirectionLeft -> FocusDirection.Left
            Key.DirectionRight -> FocusDirection.Right
            else -> return false
        }
        // Passes through moveFocus's result, so the event stays unconsumed when nothing can take
        // focus in that direction.
        return rootFocusManager.moveFocus(direction)
    }
}
