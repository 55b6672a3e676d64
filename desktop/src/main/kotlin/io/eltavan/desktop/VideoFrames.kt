/*
 * Carries native video into the desktop UI. A mode chooses between no video, the hardware overlay
 * and CPU frames. For CPU frames, the video surface calls ComposeVideoFrame.publish from its own
 * thread; publish converts the BGRA bytes to an RGB image and stores it in a state flow, which
 * Layer collects and draws. RuntimeMetrics keeps the surface and window sizes in volatile fields
 * for diagnostics, OverlayClicks forwards mouse releases to the native overlay, and copyRgb makes
 * independent still images.
 */
package io.eltavan.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.eltavan.ui.VideoOverlayNative
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import kotlinx.coroutines.flow.MutableStateFlow

/** Which path the native video takes: none, the hardware overlay, or CPU frames. */
sealed interface MseVideoMode {
    data object Off : MseVideoMode
    data object Hardware : MseVideoMode
    data object Cpu : MseVideoMode
}

/** The latest CPU video frame, drawn as a Compose layer under the UI (the Linux video path). */
internal object ComposeVideoFrame {
    /**
     * Holds only the newest frame. Each publish replaces the previous bitmap, so frames that
     * arrive faster than the UI collects them are skipped. Null means nothing has been published
     * yet.
     */
    private val frame = MutableStateFlow<ImageBitmap?>(null)

    /** Publishes one BGRA frame; called off the UI thread by the video surface. */
    fun publish(width: Int, height: Int, bgra: ByteArray) {
        // The conversion runs on the caller's thread, so the UI only ever receives a finished
        // bitmap.
        frame.value = bgraToRgb(width, height, bgra).toComposeImageBitmap()
    }

    @Composable
    fun Layer() {
        val image by frame.collectAsStateWithLifecycle()
        // Fit scales the frame to the layer and keeps its aspect ratio. While no frame exists,
        // nothing is drawn.
        image?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}

/** Sizes the player surface reports, for diagnostics; null while no surface is mounted. */
internal object RuntimeMetrics {
    @Volatile var compositionSize: Pair<Float, Float>? = null
        private set
    @Volatile var windowSize: Pair<Float, Float>? = null
        private set

    fun updateCompositionSize(width: Float?, height: Float?) {
        // If either dimension is null, the pair is cleared, so a half-known size is never stored.
        compositionSize = if (width != null && height != null) width to height else null
    }

    fun updateCompositionAndWindowSize(width: Float?, height: Float?, windowWidth: Float?, windowHeight: Float?) {
        updateCompositionSize(width, height)
        windowSize = if (windowWidth != null && windowHeight != null) windowWidth to windowHeight else null
    }

    /** Logs the sizes once per change of window size. */
    fun windowInfo(toolkit: String, windowWidth: Float, windowHeight: Float, width: Float, height: Float) {
        // windowSize is set only by updateCompositionAndWindowSize, so a repeated call with the
        // same window size logs nothing until that stored value changes.
        if (windowSize == windowWidth to windowHeight) return
        rootLogger.fork("metrics").debug("$toolkit window ${windowWidth}x$windowHeight, surface ${width}x$height")
    }
}

/** A click on the video canvas reaches the native overlay's listeners like a click on the overlay. */
internal class OverlayClicks : MouseAdapter() {
    override fun mouseReleased(e: MouseEvent) = VideoOverlayNative.poke()
}

/** A copy of [image] as plain RGB, so a still survives the source frame being reused. */
internal fun copyRgb(image: BufferedImage): BufferedImage =
    BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also {
        // Drawing into a fresh TYPE_INT_RGB image copies the pixels. dispose then releases the
        // graphics context.
        it.graphics.apply { drawImage(image, 0, 0, null); dispose() }
    }

/** Converts [width]×[height] BGRA bytes (4 per pixel, rows top to bottom) into an RGB image. */
internal fun bgraToRgb(width: Int, height: Int, bgra: ByteArray): BufferedImage {
    // Pixel i starts at byte i*4 in B, G, R, A order. The mask turns signed bytes into 0..255, and
    // alpha is dropped. Example: bytes 0x10, 0x20, 0x30, 0xFF become 0x302010.
    val pixels = IntArray(width * height) { i ->
        val o = i * 4
        ((bgra[o + 2].toInt() and 0xFF) shl 16) or ((bgra[o + 1].toInt() and 0xFF) shl 8) or (bgra[o].toInt() and 0xFF)
    }
    // With scansize equal to width, setRGB reads the array row by row from the top-left corner.
    return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also { it.setRGB(0, 0, width, height, pixels, 0, width) }
}
