package io.eltavan.desktop

import androidx.compose.runtime.MutableState

import io.eltavan.desktop.media.MacDock

/** Shows the Dock icon only while the main window is visible. */
internal suspend fun updateDockIcon(windowVisibleState: MutableState<Boolean>) {
    // Visibility is read once per call, so later changes need another call.
    MacDock.setDockIconVisible(windowVisibleState.value, rootLogger.fork("mac-dock"))
}
