/*
 * Builds the desktop mini player in two parts. One is an AWT tray icon that reports left clicks
 * with their screen x. The other is a small undecorated popup window that can be centred on such
 * an x and shows the current queue item, a seek row and transport buttons. The popup reads status,
 * progress, queue and skip segments from the graph's player as Compose state, and sends seeks,
 * play toggles and skips back to it. PlayerTray ties the tray icon's lifetime to composition
 * through a DisposableEffect. On Linux it redraws the icon whenever the tray's embed frame is
 * resized; elsewhere it supplies 1x and 2x renders.
 */
package io.eltavan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import io.eltavan.imageloader.AsyncImage
import io.eltavan.ui.AppGraph
import io.eltavan.ui.SlimSeekBar
import io.eltavan.ui.skipSegmentFractions
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.badge_live
import io.eltavan.ui.resources.cd_next
import io.eltavan.ui.resources.cd_pause
import io.eltavan.ui.resources.cd_play
import io.eltavan.ui.resources.cd_previous
import io.eltavan.ui.resources.mini_player_dismiss
import io.eltavan.ui.resources.mini_player_nothing_playing
import io.eltavan.ui.resources.mini_player_open_app
import io.eltavan.player.isPlaying
import java.awt.Image
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window as AwtWindow
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import kmpcommon.log.Logger
import kotlin.math.sqrt
import org.jetbrains.compose.resources.stringResource

/**
 * A borderless, transparent, always-on-top window showing the current track and
 * the main transport controls. It is placed near the top of the screen, centered
 * on [anchorX] when one is given and near the right edge otherwise, and it calls
 * [onClose] when it loses focus.
 */
@Composable
private fun ApplicationScope.MiniPlayerWindow(
    graph: AppGraph,
    anchorX: Int? = null,
    onOpenApp: () -> Unit,
    onDismiss: () -> Unit,
    onClose: () -> Unit
) {
    // Used only to keep the 340-wide window on screen; the same numbers are then used as dp for
    // the window position.
    val screen = remember { Toolkit.getDefaultToolkit().screenSize }
    // The window is 340 wide: center it under [anchorX] when the tray gave one,
    // otherwise fall back to the right edge, and keep it on screen either way.
    val x = if (anchorX != null) {
        // 170 is half the 340 width, so the window is centered on the anchor. With a 1920-wide
        // screen and anchorX 1000 this gives 830; anchorX 1900 gives 1730, which the clamp below
        // pulls back to 1572.
        anchorX - 170
    } else {
        // 16 from the right edge, so on a 1920-wide screen x is 1564.
        screen.width - 340 - 16
    }.coerceIn(8, screen.width - 340 - 8)
    // The y of 44 is fixed, so the popup opens near the top of the screen wherever the tray icon
    // is.
    val position = WindowPosition(x.dp, 44.dp)

    // A close request and focus loss both end in onClose. The size is fixed at 340 by 132 and
    // cannot be changed, which the x arithmetic above relies on.
    Window(
        onCloseRequest = onClose,
        title = "EltaVan",
        state = rememberWindowState(position = position, size = DpSize(340.dp, 132.dp)),
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true
    ) {
        // Keyed on Unit, so the focus listener is added once per window and removed when the
        // window leaves composition.
        DisposableEffect(Unit) {
            // Close on focus loss so the window behaves like a tray popup.
            val listener = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent?) = Unit
                override fun windowLostFocus(e: WindowEvent?) = onClose()
            }
            // window is the AWT window behind this Compose Window, available inside its content.
            window.addWindowFocusListener(listener)
            // The same listener instance is removed on dispose, so a disposed window cannot call
            // onClose later.
            onDispose { window.removeWindowFocusListener(listener) }
        }
        // The rounded Surface fills the transparent window, so the 8.dp corners show as a rounded
        // popup with a shadow.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp
        ) { MiniPlayerContent(graph = graph, onOpenApp = onOpenApp, onDismiss = onDismiss) }
    }
}

/**
 * Mini-player body: cover, title/subtitle, open/dismiss buttons, seek row and transport controls.
 */
@Composable
private fun MiniPlayerContent(graph: AppGraph, onOpenApp: () -> Unit, onDismiss: () -> Unit) {
    // vm is the graph's player. Each value below is collected from its state, so this content
    // recomposes whenever any of them changes.
    val vm = graph.player
    val status by vm.status.collectAsState()
    val progress by vm.progress.collectAsState()
    val queue by vm.queue.collectAsState()
    val skipSegments by vm.skipSegments.collectAsState()
    // currentItem may be null when nothing is queued. Title, subtitle and thumbnail each have
    // their own fallback for that case.
    val current = queue.currentItem
    // isPlaying is used only to choose the play or pause icon and its description.
    val isPlaying = status.state.isPlaying

    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 44.dp rounded box, so the row keeps its height whether or not a cover loads.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // Drawn first, so the note stays visible when there is no image loader, no current
                // item or no thumbnail URL.
                Icon(
                    imageVector = Icons.Default.MusicNote,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The thumbnail is drawn only when the graph has an image loader and the current
                // item has a thumbnail URL. It fills the box, over the note.
                graph.imageLoader?.let { loader ->
                    current?.displayThumbnailUrl?.let { url ->
                        AsyncImage(loader = loader, url = url, contentDescription = null, modifier = Modifier.fillMaxSize())
                    }
                }
            }
            // weight(1f) gives the text column whatever width the fixed 30.dp buttons leave, so
            // long titles are cut with an ellipsis instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // The empty-state title comes from string resources, so it is localised like the
                // button descriptions.
                Text(
                    text = current?.displayTitle ?: stringResource(Res.string.mini_player_nothing_playing),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                // With no subtitle the column holds only the title line.
                current?.displaySubtitle?.let { sub ->
                    Text(
                        text = sub,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
            }
            // Open and dismiss go straight to the caller's callbacks; this content never closes
            // the window itself. These buttons use 15.dp icons.
            IconButton(onClick = onOpenApp, modifier = Modifier.size(30.dp)) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(Res.string.mini_player_open_app), modifier = Modifier.size(15.dp))
            }
            IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
                Icon(Icons.Default.Close, contentDescription = stringResource(Res.string.mini_player_dismiss), modifier = Modifier.size(15.dp))
            }
        }
        Spacer(Modifier.height(6.dp))

        // Read once per composition and captured by onSeek below, so a drag seeks against the
        // duration that was current when the row was composed.
        val durationMs = progress.durationMs
        // Time label, seek bar and duration label share one row, and the bar takes the remaining
        // width through weight.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty string stands in for a missing label, so the seek bar's row keeps the same
            // layout.
            Text(progress.progressLabel ?: "", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Guarded so a zero or unknown duration gives 0 instead of dividing by zero. Position
            // 30000 with duration 120000 gives 0.25.
            val fraction = if (durationMs > 0) progress.positionMs.toFloat() / durationMs.toFloat() else 0f
            // Seeking needs a seekable stream and a positive duration. onSeek maps the fraction
            // back to ms, so 0.25 of 120000 seeks to 30000.
            SlimSeekBar(
                fraction = fraction,
                enabled = progress.seekable && durationMs > 0,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                onSeek = { vm.seekTo((it * durationMs).toLong()) },
                segments = skipSegments.skipSegmentFractions(durationMs),
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                activeColor = MaterialTheme.colorScheme.primary,
                thumbColor = MaterialTheme.colorScheme.primary,
                thumbSize = 10.dp,
                touchHeight = 22.dp,
                trackInset = 0.dp
            )
            // A live stream shows the badge instead of a duration. A missing label falls back to
            // "--:--".
            val durationLabelText = if (progress.durationIsLive) stringResource(Res.string.badge_live) else (progress.durationLabel ?: "--:--")
            // highlightDuration switches the label to the primary colour; otherwise it uses the
            // muted surface-variant tone.
            Text(
                text = durationLabelText,
                fontSize = 10.sp,
                color = if (progress.highlightDuration) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = if (progress.durationIsLive && progress.seekable) {
                    // The live badge is clickable only when the stream is seekable. It seeks to
                    // durationMs, clamped so a negative duration becomes a seek to 0.
                    Modifier.clickable { vm.seekTo(durationMs.coerceAtLeast(0L)) }
                } else {
                    Modifier
                }
            )
        }
        Spacer(Modifier.height(2.dp))

        // Previous, play or pause, and next sit centred with 14.dp gaps. The middle button is
        // larger: 36.dp with a 26.dp icon, against 32.dp for the skip buttons.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.skipPrev() }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.SkipPrevious, contentDescription = stringResource(Res.string.cd_previous))
            }
            IconButton(onClick = { vm.togglePlay() }, modifier = Modifier.size(36.dp)) {
                // Icon and description both follow isPlaying, so while playing the button shows
                // pause and is described as pause.
                Icon(imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = stringResource(if (isPlaying) Res.string.cd_pause else Res.string.cd_play), modifier = Modifier.size(26.dp))
            }
            IconButton(onClick = { vm.skipNext() }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.SkipNext, contentDescription = stringResource(Res.string.cd_next))
            }
        }
    }
}

/**
 * Registers an AWT system-tray icon for as long as this is composed and forwards
 * clicks on it to [onClick]. On Linux the icon is rasterized directly and redrawn
 * whenever the tray's embed frame is resized; elsewhere a 1x/2x multi-resolution
 * image is used.
 */
@Composable
private fun PlayerTray(icon: Painter, logger: Logger, onClick: (Int) -> Unit) {
    // Density is read during composition. Only the non-Linux 1x and 2x renders use it.
    val density = LocalDensity.current
    // rememberUpdatedState so the one-shot tray listener always calls the latest
    // [onClick] without re-registering the icon.
    val currentOnClick by rememberUpdatedState(onClick)
    // Keyed on icon, so a new painter removes the old tray icon and registers a fresh one.
    DisposableEffect(icon) {
        // When the tray is unsupported, nothing is registered and onDispose has nothing to remove.
        val tray = if (SystemTray.isSupported()) SystemTray.getSystemTray() else null
        // trayIcon is null when there is no system tray, and every later step checks for that.
        val trayIcon = tray?.let {
            // trayIconSize is the icon size the platform's tray reports. On Linux only its width
            // is used, as the side of a square image.
            val size = it.trayIconSize
            val image: Image = if (isLinux) {
                linuxTrayImage(icon, size.width)
            } else {
                // 1x and 2x renders let AWT pick the sharper variant on scaled displays.
                BaseMultiResolutionImage(
                    renderTrayImage(icon, density, size, 1),
                    renderTrayImage(icon, density, size, 2)
                )
            }
            // TrayIcon takes the image and the app name as its tooltip. The mouse listener is
            // attached, then the icon is added to the tray, and apply returns the icon itself.
            TrayIcon(image, "EltaVan").apply {
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        // Only left-button clicks are forwarded. The screen x is passed so the
                        // caller can position a popup under the icon.
                        if (e.button == MouseEvent.BUTTON1) {
                            logger.d("Tray icon clicked at x=${e.xOnScreen}")
                            currentOnClick(e.xOnScreen)
                        }
                    }
                })
                it.add(this)
            }
        }
        // The embed frame is looked up only on Linux when an icon was added. It may be null, and
        // then the image is never refitted.
        val embed: AwtWindow? = if (isLinux && trayIcon != null) linuxTrayEmbedFrame() else null
        // Redraws the tray image at the embed frame's current size.
        val fit = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // The tray image is square, so the smaller side is used. Zero means the frame is
                // not laid out yet, and that case is skipped.
                val side = minOf(e.component.width, e.component.height)
                if (trayIcon != null && side > 0) {
                    // Setting image swaps the picture shown in the tray. A 24 by 22 frame gives a
                    // side of 22, so the icon is rasterized for 22 pixels.
                    trayIcon.image = linuxTrayImage(icon, side)
                }
            }
        }
        // On other platforms, or when no embed frame was found, the image keeps the size it was
        // first drawn at.
        if (embed != null) {
            embed.addComponentListener(fit)
            // A component listener only reports later resizes, so it is run once by hand to fit
            // the image to the embed frame's current size.
            fit.componentResized(ComponentEvent(embed, ComponentEvent.COMPONENT_RESIZED))
        }
        onDispose {
            // Detach the resize listener first, so a late resize cannot reach an icon that has
            // left the tray.
            embed?.removeComponentListener(fit)
            // The icon is removed only when one was added; tray and trayIcon are null together.
            if (trayIcon != null) tray?.remove(trayIcon)
        }
    }
}

/**
 * Rasterizes [icon] into a [px]-sized image for the Linux tray, scaled by a factor of sqrt(2).
 */
private fun linuxTrayImage(icon: Painter, px: Int): BufferedImage {
    // sqrt(2) is about 1.414.
    return icon.rasterize(px, sqrt(2f))
}

/** Rasterize the icon at the tray's current [scale] (pixel size x scale). */
private fun renderTrayImage(icon: Painter, density: Density, trayIconSize: java.awt.Dimension, scale: Int): Image {
    // The tray size is multiplied by the integer scale. A 22x22 tray at scale 2 renders at 44x44.
    val targetSizePx = Size((trayIconSize.width * scale).toFloat(), (trayIconSize.height * scale).toFloat())
    // LayoutDirection.Ltr is fixed, so an icon that mirrors with layout direction is drawn in its
    // left-to-right form.
    return icon.toAwtImage(density, LayoutDirection.Ltr, targetSizePx)
}
