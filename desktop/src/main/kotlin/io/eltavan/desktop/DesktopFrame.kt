package io.eltavan.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import io.eltavan.mse.FileAvNative

/**
 * The single window's frame state.
 *
 *  - **Fullscreen is driven by the native message only.** [fullscreen] is
 *    written solely from [onNativeFullscreen]; [toggleFullscreen] dispatches the
 *    request to the OS via [FileAvNative.toggleFullScreen] and never flips the
 *    flag itself.
 *  - **Zoom ([toggleZoom]) is Compose-only** — it fills the work area through
 *    [state], not native fullscreen.
 *  - Zoom is a no-op while fullscreen; leaving fullscreen returns to the zoomed
 *    work area if zoom is active, else to the floating rect.
 *
 * The floating restore rect ([persistSize]/[persistPosition]) is sampled only
 * when neither zoom nor fullscreen is active, so a zoomed/fullscreen frame
 * never gets persisted as the floating size.
 */
class DesktopFrame(
  private val state: WindowState,
  startSize: DpSize,
  startPosition: WindowPosition,
) {
  /**
   * Compose state backs both flags, so composables reading fullscreen or zoomed recompose when the
   * flags change.
   */
  private var fullscreenState = mutableStateOf(false)
  private var zoomedState = mutableStateOf(false)

  private var floatingSize: DpSize = startSize
  private var floatingPosition: WindowPosition = startPosition

  /**
   * While this is null, toggleZoom, toggleFullscreen and onNativeFullscreen all do nothing.
   */
  private var host: java.awt.Window? = null

  fun setHost(host: java.awt.Window?) {
    this.host = host
  }

  /** True only in the genuine native entire-screen state. Mirrors the OS. */
  var fullscreen: Boolean
    get() = fullscreenState.value
    private set(value) {
      fullscreenState.value = value
    }

  /** True for the Compose-only bounded zoom (work-area fill). */
  var zoomed: Boolean
    get() = zoomedState.value
    private set(value) {
      zoomedState.value = value
    }

  /** Size to persist: the floating size, never a fullscreen/zoom snapshot. */
  fun persistSize(): DpSize = floatingSize

  /** Position to persist: the floating position, never a fullscreen/zoom one. */
  fun persistPosition(): WindowPosition = floatingPosition

  /** Remember the current rect as the floating restore target, but only while neutral. */
  fun noteFloatingIfIdle() {
    if (fullscreen || zoomed) return
    // A maximized or minimized rect is not a floating rect, so it is never stored as the restore
    // target.
    if (state.placement != WindowPlacement.Floating) return
    floatingSize = state.size
    floatingPosition = state.position
  }

  /**
   * Compose-only bounded zoom. No-op while fullscreen (the native request owns
   * that state). Toggling on fills the work area without touching native
   * fullscreen; toggling off restores the floating rect.
   */
  fun toggleZoom() {
    if (fullscreen) return
    val w = host ?: return
    if (zoomed) {
      zoomed = false
      placeFloating(floatingSize, floatingPosition)
    } else {
      // Snapshot taken before zooming, because noteFloatingIfIdle stops updating once zoomed is
      // true.
      floatingSize = state.size
      floatingPosition = state.position
      zoomed = true
      val (size, position) = workArea(w)
      placeFloating(size, position)
    }
  }

  /**
   * Request native entire-screen fullscreen via the OS.
   * Does **not** set [fullscreen] or resize the window — both are derived from
   * the resulting native event in [onNativeFullscreen]. Leaves zoom untouched.
   */
  fun toggleFullscreen() {
    host?.let { FileAvNative.toggleFullScreen(it) }
  }

  /**
   * Apply the OS's real answer. Entering fullscreen sizes the window to the
   * whole screen bounds (no insets); leaving restores — through zoom if it was
   * active, else to the floating rect.
   */
  fun onNativeFullscreen(on: Boolean) {
    val w = host ?: return
    // Set before resizing, so any noteFloatingIfIdle call made while fullscreen skips the
    // screen-sized rect.
    fullscreen = on
    if (on) {
      val b = w.graphicsConfiguration.bounds
      // Only the size changes here; placement and position keep their current values.
      state.size = DpSize(b.width.dp, b.height.dp)
    } else if (zoomed) {
      val (size, position) = workArea(w)
      placeFloating(size, position)
    } else {
      placeFloating(floatingSize, floatingPosition)
    }
  }

  private fun placeFloating(size: DpSize, position: WindowPosition) {
    // Placement is forced to Floating first, so no other placement overrides the explicit size and
    // position.
    state.placement = WindowPlacement.Floating
    state.size = size
    state.position = position
  }
}
