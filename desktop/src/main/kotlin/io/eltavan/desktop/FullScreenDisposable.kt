/*
 * On dispose, clears the native full-screen callback by passing null to
 * FileAvNative.setOnFullScreen.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import io.eltavan.mse.FileAvNative

class FullScreenDisposable : DisposableEffectResult {
    override fun dispose() =
        FileAvNative.setOnFullScreen(null)
}
