/*
 * On Compose effect disposal, removes the component listener from the embed window and takes the
 * icon out of the tray.
 */
package io.eltavan.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class TrayEmbedDisposable(
  private val embed: java.awt.Window?,
  private val fit: java.awt.event.ComponentListener,
  private val trayIcon: java.awt.TrayIcon?,
  private val tray: java.awt.SystemTray?,
) : DisposableEffectResult {
  override fun dispose() {
    embed?.removeComponentListener(fit)
    // Skipped when either the icon or the tray is null.
    if (trayIcon != null) tray?.remove(trayIcon)
  }
}
