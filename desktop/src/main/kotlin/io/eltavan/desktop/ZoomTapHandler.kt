/*
 * Builds a pointer handler that toggles the frame's zoom on each detected tap.
 */
package io.eltavan.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun zoomTapHandler(frame: DesktopFrame): PointerInputEventHandler = PointerInputEventHandler {
	detectTapGestures(onTap = {
		frame.toggleZoom()
	})
}
