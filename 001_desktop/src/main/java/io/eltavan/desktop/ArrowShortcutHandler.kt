package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import io.eltavan.ui.AppGraph

/** Delegates arrow shortcuts to [handleArrowShortcut]. Reads the player lazily via
 *  [graphDelegate] so an [AppGraph] set after init is picked up without rebuilding
 *  the handler. */
private class ArrowShortcutHandler(
    private val showVolume: (Float) -> Unit,
    private val graphDelegate: MutableState<AppGraph?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Read on every event; while no graph is set, a null player is passed to
        // handleArrowShortcut.
        val g = graphDelegate.value
        return handleArrowShortcut(event, g?.player, showVolume)
    }
}
