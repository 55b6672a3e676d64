/**
 * Stand-in for the app's module io.eltavan.mse, which this source release lacks: the native video
 * host (hardware overlay, CPU frames, window ordering). Nothing native is loaded in this build; only
 * full screen is done, through AWT.
 */
package io.eltavan.mse

import io.eltavan.player.LocalVideoSurface
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Window
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object MseLibrary {
    /** Why the native media library did not load; null, as nothing native is loaded here. */
    val loadFailure: LinkageError? = null
}

/** The desktop's video surface: frames arrive through [onCpuBgra] / [onCpuFrame]. */
class DesktopVideoSurface : LocalVideoSurface {
    /** Called with (width, height, BGRA pixels) for each CPU frame. */
    @Volatile var onCpuBgra: ((Int, Int, ByteArray) -> Unit)? = null
    @Volatile var onCpuFrame: (() -> Unit)? = null

    /** The video path in use; null while no video plays (this build has no video renderer). */
    val mode: StateFlow<Any?> = MutableStateFlow(null)

    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}

/** The web player's view of [surface]. */
class MseVideoSurface(val surface: DesktopVideoSurface)

object FileAvNative {
    @Volatile private var onFullScreen: ((Boolean) -> Unit)? = null
    @Volatile private var overlayMouse: ((Int, Int, Int, Int, Int, Int, Int) -> Unit)? = null
    private var fullScreen: Window? = null
    private var restore: Rectangle? = null

    /** Mouse events of the native overlay: (id, x, y, button, clicks, modifiers, wheel). */
    fun setOverlayMouse(listener: ((Int, Int, Int, Int, Int, Int, Int) -> Unit)?) {
        overlayMouse = listener
    }

    fun setOnFullScreen(callback: ((Boolean) -> Unit)?) {
        onFullScreen = callback
    }

    fun prepareFullscreen(window: Window) {}

    /** Puts [window] in full screen on its screen, or takes it out; the new state goes to the [setOnFullScreen] callback. */
    fun toggleFullScreen(window: Window) = EventQueue.invokeLater {
        val device = window.graphicsConfiguration.device
        val on = fullScreen !== window
        if (on) {
            restore = window.bounds
            fullScreen = window
            (window as? Frame)?.extendedState = Frame.NORMAL
            window.bounds = device.defaultConfiguration.bounds
        } else {
            fullScreen = null
            restore?.let { window.bounds = it }
        }
        onFullScreen?.invoke(on)
    }

    fun layoutVideo(x: Int, y: Int, width: Int, height: Int) {}

    /** The overlay's current frame as BGRA, its size written to [sizeOut]; null, as there is no overlay. */
    fun snapshotOverlay(sizeOut: IntArray): ByteArray? = null

    fun setOverlayHidden(hidden: Boolean) {}

    fun orderWindowBelow(window: Window, front: Window) {}
}
