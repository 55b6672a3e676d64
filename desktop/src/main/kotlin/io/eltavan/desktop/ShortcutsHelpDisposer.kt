/*
 * On dispose, resets the shared shortcuts-help toggle to a no-op lambda.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult

import io.eltavan.ui.GlobalShortcutActions

class ShortcutsHelpDisposer() : DisposableEffectResult {
    override fun dispose() {
        GlobalShortcutActions.toggleShortcutsHelp = {}
    }
}
