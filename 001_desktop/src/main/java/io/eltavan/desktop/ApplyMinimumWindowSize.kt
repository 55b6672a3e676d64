package io.eltavan.desktop

import androidx.compose.ui.window.FrameWindowScope

private fun applyMinimumWindowSize(frameWindow: FrameWindowScope) {
    // AWT then refuses resizes below minimumWindowSize().
    frameWindow.window.minimumSize = minimumWindowSize()
}
