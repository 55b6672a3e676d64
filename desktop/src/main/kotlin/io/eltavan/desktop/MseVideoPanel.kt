package io.eltavan.desktop

import io.eltavan.mse.FileAvNative

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlin.math.min

/** Video surface: software frames are painted on a canvas; a hardware overlay is placed over its screen rect. */
internal class MseVideoPanel : JPanel(BorderLayout()) {
    @Volatile private var img: BufferedImage? = null
    @Volatile private var hardware = false
    @Volatile private var nativeLive = false   /* a hardware overlay is running */
    /* `img` holds a captured frame over the overlay; hide the native video. */
    @Volatile private var covered = false
    /**
     * Fires for each software frame actually painted, with that frame.
     * Runs on the EDT.
     */
    @Volatile var onPainted: ((BufferedImage) -> Unit)? = null
    @Volatile var onPeer: ((Canvas?) -> Unit)? = null       /* native overlay anchor */
    /** Fallback still source when neither a software frame nor an overlay snapshot is available. */
    @Volatile var extraSnapshot: (() -> BufferedImage?)? = null
    private val pending = AtomicBoolean(false)           /* collapses EDT posts */

    private val canvas = object : Canvas() {
        override fun contains(x: Int, y: Int) = false   /* pass clicks through */

        override fun addNotify() {
            super.addNotify()
            // While covered the still owns the canvas, and a zero-size peer has nothing to anchor
            // to.
            if (!covered && width > 0 && height > 0) onPeer?.invoke(this)
        }

        override fun removeNotify() {                   /* a fresh handle must re-anchor */
            // A new peer may land on the same rect, so reset the cache to keep layoutOverlay from
            // skipping the native call.
            overlayX = Int.MIN_VALUE
            if (!covered) onPeer?.invoke(null)
            super.removeNotify()
        }

        override fun update(g: Graphics) = paint(g)       /* paint fills the background itself */

        override fun paint(g: Graphics) {
            g.color = Color.BLACK
            g.fillRect(0, 0, width, height)
            val m = img ?: return
            /* Software frame only; the native path owns the visible surface while running. */
            if (!hardware) {
                // Fires before drawing, and only on the software path. Hardware or frameless
                // paints never report.
                onPainted?.invoke(m)
                val g2 = g as Graphics2D
                // Fit inside the canvas, keeping aspect. For example, 1920×1080 into 960×600 gives
                // scale min(0.5, 0.556) = 0.5, so 960×540 with dy = 30.
                val scale = min(width.toDouble() / m.width, height.toDouble() / m.height)
                // A very small canvas could round to 0. Keeping at least 1 pixel stops drawImage
                // getting an empty size.
                val w = (m.width * scale).toInt().coerceAtLeast(1)
                val h = (m.height * scale).toInt().coerceAtLeast(1)
                val dx = (width - w) / 2
                val dy = (height - h) / 2
                // An exact fit draws unscaled and skips bilinear filtering.
                if (w == m.width && h == m.height) g2.drawImage(m, dx, dy, null)
                else {
                    g2.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                    )
                    g2.drawImage(m, dx, dy, w, h, null)
                }
            }
        }
    }

    init {
        isOpaque = true
        background = Color.BLACK
        // Never take keyboard focus
        isFocusable = false
        isRequestFocusEnabled = false
        canvas.background = Color.BLACK
        canvas.isFocusable = false
        val clicks = OverlayClicks()
        canvas.addMouseListener(clicks)
        canvas.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                // While covered the held still stays put, and a zero-size canvas is ignored.
                if (covered || canvas.width <= 0 || canvas.height <= 0) return
                if (!hardware) onPeer?.invoke(canvas) else layoutOverlay()
            }

            override fun componentMoved(e: ComponentEvent?) {
                /* a move must re-place the overlay, or video lags behind */
                if (!covered && hardware) layoutOverlay()
            }   /* software frames need no re-anchor */
        })
        add(canvas, BorderLayout.CENTER)
    }

    fun getCovered(): Boolean = covered

    override fun doLayout() {        /* the canvas fills the whole panel */
        canvas.setBounds(0, 0, width, height)
    }

    /** Last rect handed to the native overlay; skips no-op reframes. */
    private var overlayX = Int.MIN_VALUE
    private var overlayY = Int.MIN_VALUE
    private var overlayW = 0
    private var overlayH = 0

    /** Keep the native overlay on the canvas's on-screen rect. */
    private fun layoutOverlay() {
        if (!canvas.isShowing || canvas.width <= 0 || canvas.height <= 0) return
        // locationOnScreen can still throw if the canvas stops showing after the isShowing check.
        // Then the overlay is left where it was.
        val p = try {
            canvas.locationOnScreen
        } catch (_: Exception) {
            return
        }
        // Only call into native code when the rect changed. Moves and resizes fire often.
        if (p.x == overlayX && p.y == overlayY && canvas.width == overlayW && canvas.height == overlayH) return
        overlayX = p.x
        overlayY = p.y
        overlayW = canvas.width
        overlayH = canvas.height
        FileAvNative.layoutVideo(p.x, p.y, canvas.width, canvas.height)
    }

    /** Let clicks reach the components behind the video. */
    override fun contains(x: Int, y: Int) = false

    /**
     * A still of what is on screen: the software frame if any, else the native
     * overlay's snapshot, else [extraSnapshot].
     */
    fun captureStill(): BufferedImage? {
        img?.let { return copyRgb(it) }   /* software frame on Canvas (also while covered) */
        val wh = IntArray(2)
        val bgra = FileAvNative.snapshotOverlay(wh)
        // The native call fills `wh`. A null buffer or non-positive size counts as no snapshot.
        if (bgra != null && wh[0] > 0 && wh[1] > 0) return bgraToRgb(wh[0], wh[1], bgra)
        return extraSnapshot?.invoke()
    }

    /**
     * Park `snap` on the canvas and hide the native video.
     */
    fun holdLastFrame(snap: BufferedImage) {
        covered = true
        hardware = false
        img = snap
        FileAvNative.setOverlayHidden(true)
        canvas.repaint()
    }

    /**
     * Cover the video with a still of the current frame / uncover it. The overlay
     * is hidden, not destroyed.
     */
    fun setCovered(covered: Boolean) {
        if (this.covered == covered) return
        this.covered = covered
        if (covered) {
            /* Snapshot before hiding the overlay. */
            val snap = captureStill()
            FileAvNative.setOverlayHidden(true)
            hardware = false
            // If no still could be captured, `img` becomes null and the canvas paints plain black.
            img = snap
            canvas.repaint()
        } else {
            FileAvNative.setOverlayHidden(false)
            // Resume hardware only if an overlay went live or stayed live meanwhile. Dropping the
            // still then makes captureStill read the overlay instead.
            hardware = nativeLive
            if (nativeLive) img = null
            overlayX = Int.MIN_VALUE      /* force a re-anchor */
            layoutOverlay()
            canvas.repaint()
        }
    }

    fun setHardware(on: Boolean) {
        // Updated even while covered, so uncovering restores the right mode.
        nativeLive = on               /* remembered across a cover */
        if (covered) return
        hardware = on
        if (on) img = null
        canvas.repaint()
    }

    fun setImage(image: BufferedImage?) {
        // Dropped frames are not queued. The next setImage after uncovering shows.
        if (hardware || covered) return   /* hardware path or the held still paints */
        img = image
        // The flag is cleared before the repaint, so a frame set while a repaint is pending rides
        // on that repaint, and one set after the clear posts a new one. paint always draws the
        // latest `img`.
        if (pending.compareAndSet(false, true)) SwingUtilities.invokeLater {
            pending.set(false)
            canvas.repaint()
        }
    }
}
