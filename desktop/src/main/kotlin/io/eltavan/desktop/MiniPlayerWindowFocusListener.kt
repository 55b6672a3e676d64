/*
 * Closes the mini player whenever its window loses focus by invoking the supplied callback;
 * gaining focus does nothing.
 */
package io.eltavan.desktop

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

internal class MiniPlayerWindowFocusListener(private val onClose: () -> Unit) : WindowFocusListener {
  override fun windowGainedFocus(e: WindowEvent) = Unit
  override fun windowLostFocus(e: WindowEvent) = onClose()
}
