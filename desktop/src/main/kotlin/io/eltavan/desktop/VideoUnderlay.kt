package io.eltavan.desktop

import io.eltavan.mse.FileAvNative

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Frame
import java.awt.Window

import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * A missing property reads as empty, so the result is false.
 */
internal val isMac: Boolean = (System.getProperty("os.name") ?: "").lowercase().contains("mac")

internal val isWindows: Boolean = desktopOsKey() == "windows"

/** Undecorated, non-focusable frame placed under the video rect, ordered just behind a front window. */
class VideoUnderlay {
    internal val frame: Frame = Frame("EltaVan video").apply {
        isUndecorated = true
        isResizable = false
        // The underlay never takes focus, so keystrokes stay with the front window.
        focusableWindowState = false
        isAutoRequestFocus = false
        background = Color.BLACK     /* a newborn peer paints black, never white */
        layout = BorderLayout()
        setLocation(0, 0)
        setSize(1, 1)
    }

    /* Keeps `setHole` from re-showing `frame` after `setShown(false)`. */
    private var shown = true

    fun setShown(value: Boolean) {
        shown = value
        frame.isVisible = value
    }

    fun attach(panel: JComponent?) {
        frame.removeAll()
        if (panel != null) frame.add(panel, BorderLayout.CENTER)
        frame.validate()
        frame.repaint()
    }

    /** Moves the frame onto the given screen rect; an empty rect shrinks it to 1×1. */
    fun setHole(x: Int, y: Int, w: Int, h: Int) {
        // Re-posts itself onto the EDT, so off-thread callers return before the frame moves.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { setHole(x, y, w, h) }
            return
        }
        // An empty rect parks the frame at 1×1 at the origin. It is not hidden and stays visible
        // if shown.
        if (w < 1 || h < 1) {
            if (frame.width != 1 || frame.height != 1) frame.setBounds(0, 0, 1, 1)
            if (shown && !frame.isVisible) frame.isVisible = true    /* see field note above */
            return
        }
        // setBounds only on change, so repeated identical holes don't move the window.
        if (frame.x != x || frame.y != y || frame.width != w || frame.height != h) frame.setBounds(x, y, w, h)
        if (shown && !frame.isVisible) frame.isVisible = true
    }

    fun orderJustBehind(front: Window) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { orderJustBehind(front) }
            return
        }
        // Either window without a peer has nothing to reorder.
        if (!frame.isDisplayable || !front.isDisplayable) return
        if (!isMac) {
            if (!frame.isVisible) return
            // Raising the frame and then `front` leaves the frame directly beneath `front`, above
            // other windows.
            frame.toFront()
            front.toFront()
            return
        }
        /* Best effort: a failed native reorder is ignored. */
        try {
            FileAvNative.orderWindowBelow(frame, front)
        } catch (_: Throwable) {
        }
    }

    /** The window the video sits behind; set while the main window is composed. */
    @Volatile var ownerWindow: Window? = null

    /** When video starts, the underlay is stacked just behind its owner window again. */
    fun setVideoActive(active: Boolean) {
        if (active) ownerWindow?.let(::orderJustBehind)
    }

    /** Parks the frame at 1×1 off the video rect, so no stale picture shows once video stops. */
    fun parkOnHiddenHost() = setHole(0, 0, 0, 0)

    fun dispose() {
        frame.removeAll()
        frame.dispose()
    }
}
