package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] that does nothing on dispose, for effects with no teardown.
 */
class NoOpDisposable : DisposableEffectResult {
    /**
     * Empty on purpose: nothing was registered that needs releasing.
     */
    override fun dispose() {
    }
}
