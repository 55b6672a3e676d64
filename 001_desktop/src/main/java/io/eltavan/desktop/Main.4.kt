package io.eltavan.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.eltavan.player.PlaybackStatus
import java.awt.Window
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private val LocalAppWindow: ProvidableCompositionLocal<Window?> = staticCompositionLocalOf { null }

@Composable
private fun DesktopPlayerSurface(
    windowResizing: MutableStateFlow<Boolean>,
    playbackStatus: StateFlow<PlaybackStatus>,
    modifier: Modifier,
) {
    val status by playbackStatus.collectAsStateWithLifecycle()
    val resizing by windowResizing.collectAsStateWithLifecycle()

    // Uncovers the panel once playback is requested and no resize is in progress. A pause never
    // covers it here, and this effect restarts whenever either key changes.
    LaunchedEffect(status.playWhenReady, resizing) {
        if (status.playWhenReady && !resizing) {
            getVideoPanel().setCovered(false)
        }
    }

    val window = LocalAppWindow.current
    val density = LocalDensity.current
    var stillImage by remember { mutableStateOf<ImageBitmap?>(null) }

    // While the window is being resized, show a captured still frame and cover the video panel.
    LaunchedEffect(resizing) {
        if (resizing) {
            // The frame is grabbed before the panel is covered. If no still is available, the
            // black box below is shown with no image.
            stillImage = getVideoPanel().captureStill()?.toComposeImageBitmap()
            getVideoPanel().setCovered(true)
        } else {
            stillImage = null
            getVideoPanel().setCovered(false)
        }
    }

    Box(
        modifier = modifier
            .onSizeChanged {
                // Converts pixels to density-independent units, for example 1600 px at density 2.0
                // gives 800.
                RuntimeMetrics.updateCompositionSize(
                    it.width / density.density,
                    it.height / density.density,
                )
            }
            .onGloballyPositioned {
                val sz = it.size
                // With no window provided, the local stays null and window metrics are not
                // reported.
                window?.let { w ->
                    val logicalW = sz.width / density.density
                    val logicalH = sz.height / density.density
                    val windowW = w.width / density.density
                    val windowH = w.height / density.density
                    RuntimeMetrics.windowInfo("AWT", windowW, windowH, logicalW, logicalH)
                    RuntimeMetrics.updateCompositionAndWindowSize(logicalW, logicalH, windowW, windowH)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // On Linux the video is drawn as a Compose layer, so the still-frame overlay is skipped
        // there.
        if (isLinux()) ComposeVideoFrame.Layer()

        if (resizing && !isLinux()) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black),
                contentAlignment = Alignment.TopStart,
            ) {
                stillImage?.let { img ->
                    Image(
                        bitmap = img,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }

    // Clears the reported sizes when this surface leaves composition, so no stale values remain.
    DisposableEffect(Unit) {
        onDispose {
            RuntimeMetrics.updateCompositionSize(null, null)
            RuntimeMetrics.updateCompositionAndWindowSize(null, null, null, null)
        }
    }
}
