package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.desktop.media.MacDock

/** Applies the current visibility to the macOS Dock (see [MacDock]). */
private class DockIconUpdate(
    private val windowVisible: MutableState<Boolean>,
) {
    suspend fun update() {
        // Reads visibility once per call; a later change needs another call.
        MacDock.setDockIconVisible(windowVisible.value, rootLogger.fork("mac-dock"))
    }
}
