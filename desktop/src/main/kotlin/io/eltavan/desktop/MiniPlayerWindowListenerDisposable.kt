/*
 * Detaches the mini player focus listener from the frame window when its Compose effect is
 * disposed, ending close-on-focus-loss.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class MiniPlayerWindowListenerDisposable(
  private val windowScope: FrameWindowScope,
  private val listener: MiniPlayerWindowFocusListener,
) : DisposableEffectResult {
  override fun dispose() = windowScope.window.removeWindowFocusListener(listener)
}
