/*
 * A DisposableEffectResult whose dispose does nothing, for effects without cleanup.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable() : DisposableEffectResult {
    override fun dispose() = Unit
}
