package io.eltavan.desktop

import androidx.compose.runtime.State
import kmpcommon.log.Logger
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Keep JVM listener installation independent of the volatile reference value.
 * The current function is still read at event time.
 *
 * On Linux every mouseReleased calls [clearAwtPointerAutoGrab]; a failure is
 * logged as a warning. Guarded by [isLinux].
 */
internal class TrayIconMouseListener(
  private val currentOnClick: State<(Int) -> Unit>,
  private val logger: Logger,
) : MouseAdapter() {
  override fun mousePressed(e: MouseEvent) {
    // The value is read at each press, so the newest onClick runs without reinstalling the
    // listener; only the x coordinate is passed.
    currentOnClick.value.invoke(e.x)
  }

  override fun mouseReleased(e: MouseEvent) {
    if (!isLinux) return
    // Failures, such as a missing internal class, are logged rather than thrown, so release
    // handling never aborts.
    runCatching { clearAwtPointerAutoGrab() }.onFailure { error ->
      logger.log(Logger.Level.WARN, "tray pointer auto-grab clear failed", error)
    }
  }
}
