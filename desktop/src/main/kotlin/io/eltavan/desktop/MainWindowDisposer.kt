package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

import io.eltavan.mse.FileAvNative

/**
 * Undoes the main window's setup when its composition effect leaves.
 */
class MainWindowDisposer(
    private val mediaFailure: LinkageError?,
    private val thisWindow: FrameWindowScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Drop the fullscreen listener only when the native media layer loaded.
        if (mediaFailure == null) {
            // After a LinkageError the native layer is not touched again.
            FileAvNative.setOnFullScreen(null)
        }
        // Release the main-window reference if it still points at this window.
        if (mainWindow === thisWindow.window) {
            // The identity check leaves a newer window's registration intact.
            mainWindow = null
        }
    }
}
