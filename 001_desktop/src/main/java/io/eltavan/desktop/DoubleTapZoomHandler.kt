package io.eltavan.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap toggles the frame's zoom. */
private suspend fun PointerInputScope.handleDoubleTapZoom(frame: DesktopFrame) {
    // Suspends for the lifetime of the pointer scope; single taps are ignored here.
    detectTapGestures(onDoubleTap = { frame.toggleZoom() })
}
