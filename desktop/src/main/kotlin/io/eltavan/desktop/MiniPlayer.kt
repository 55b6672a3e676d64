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
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.OpenInNew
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.eltavan.imageloader.AsyncImage
import io.eltavan.player.Player
import io.eltavan.player.isPlaying
import io.eltavan.ui.AppGraph
import io.eltavan.ui.SlimSeekBar
import io.eltavan.ui.a11yActionLabel
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.badge_live
import io.eltavan.ui.resources.cd_close
import io.eltavan.ui.resources.cd_next
import io.eltavan.ui.resources.cd_open_app
import io.eltavan.ui.resources.cd_pause
import io.eltavan.ui.resources.cd_play
import io.eltavan.ui.resources.cd_previous
import io.eltavan.ui.resources.mini_player_nothing_playing
import io.eltavan.ui.seekBarA11y
import io.eltavan.ui.skipSegmentFractions
import java.awt.Point
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window as AwtWindow
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import javax.swing.WindowConstants
import kmpcommon.log.Logger
import kotlin.math.ceil
import kotlin.math.sqrt
import org.jetbrains.compose.resources.stringResource

private const val MINI_W = 340
private const val MINI_H = 132
private const val MINI_MARGIN = 8

/** Scale factors rasterized into the multi-resolution tray image for HiDPI screens. */
private val TRAY_SCALES = listOf(1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f)

/**
 * A small frameless, transparent, always-on-top player window placed next to the tray
 * icon at [anchor]. It closes when it loses focus or when its close button is pressed.
 */
@Composable
internal fun ApplicationScope.MiniPlayerWindow(
    graph: AppGraph,
    anchor: Point? = null,
    onOpenApp: () -> Unit,
    onClose: () -> Unit,
) {
    // Read by the window listener, which outlives the composition that created it.
    val currentOnClose by rememberUpdatedState(onClose)
    Window(
        create = {
            ComposeWindow().apply {
                // Tool window on Windows.
                if (isWindows) type = AwtWindow.Type.UTILITY
                title = DevInstance.appTitle
                isUndecorated = true
                isTransparent = true
                // Keep the window's transparency in step with the renderer on Windows.
                if (isWindows) followRendererTransparency(this)
                isResizable = false
                isAlwaysOnTop = true
                val p = miniPlayerPosition(anchor)
                // The position is computed once at creation, and a later change of anchor does not
                // move the window.
                setBounds(p.x, p.y, MINI_W, MINI_H)
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                // A close request goes through onClose instead of disposing the window directly.
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosing(e: WindowEvent) {
                        currentOnClose()
                    }
                })
            }
        },
        dispose = ComposeWindow::dispose,
    ) {
        DisposableEffect(Unit) {
            // Close on focus loss, the usual tray popup behavior.
            val listener = object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent) {
                    currentOnClose()
                }
            }
            // The focus listener is removed on dispose, so a window left behind by a finished
            // composition cannot trigger a close.
            window.addWindowFocusListener(listener)
            onDispose { window.removeWindowFocusListener(listener) }
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp,
        ) { MiniPlayerContent(graph, onOpenApp, onClose) }
    }
}

/**
 * Position the mini player next to [anchor] (the tray icon's on-screen location, or null when
 * unknown): on the monitor holding the anchor, along the usable-area edge nearest to it, centred
 * on the anchor and clamped inside that monitor's usable area (`- screenInsets`), so the window
 * stays clear of the taskbar/menubar. A margin keeps it detached from the edge.
 */
private fun miniPlayerPosition(anchor: Point?): Point {
    val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // The anchor falls back to the default screen when it lies on no monitor, e.g. after a display
    // was removed.
    val gc = if (anchor != null) {
        // The monitor holding the anchor.
        env.screenDevices
            .map { it.defaultConfiguration }
            .firstOrNull { it.bounds.contains(anchor) }
            ?: env.defaultScreenDevice.defaultConfiguration
    } else {
        env.defaultScreenDevice.defaultConfiguration
    }
    val b = gc.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
    val minX = b.x + insets.left
    val minY = b.y + insets.top
    val maxX = b.x + b.width - insets.right
    val maxY = b.y + b.height - insets.bottom
    // With no anchor, the top-right corner of the usable area stands in. That puts it at distance
    // 0 from the top and right screen edges for the edge choice.
    val a = anchor ?: Point(maxX, minY) // no anchor → the top-right corner
    // The screen edge nearest the anchor; ties favour top, then bottom, then left.
    // Edges without an inset (no panel there) are skipped, unless no edge has one.
    val edges = listOf(
        Triple(TrayEdge.Top, a.y - b.y, insets.top),
        Triple(TrayEdge.Bottom, b.y + b.height - a.y, insets.bottom),
        Triple(TrayEdge.Left, a.x - b.x, insets.left),
        Triple(TrayEdge.Right, b.x + b.width - a.x, insets.right),
    )
    // Edges with a zero inset carry no panel, so the tray cannot sit there. If no edge has an
    // inset, every edge stays a candidate rather than leaving the list empty.
    val usable = edges.filter { it.third > 0 }.ifEmpty { edges }
    // minBy keeps the first of equal distances, so ties resolve in list order: top, bottom, left,
    // right. Example on a 1920x1080 screen at 0,0 with only a 40 px bottom inset, anchor (1800,
    // 1060): only Bottom is usable, giving x = 1800 - 170 = 1630, clamped to 1920 - 340 - 8 =
    // 1572, and y = 1040 - 132 - 8 = 900.
    return when (usable.minBy { it.second }.first) {
        TrayEdge.Top -> Point(miniPlayerPositionCentered(a.x, MINI_W, minX, maxX), minY + MINI_MARGIN)
        TrayEdge.Bottom -> Point(
            miniPlayerPositionCentered(a.x, MINI_W, minX, maxX),
            maxY - MINI_H - MINI_MARGIN,
        )
        // miniPlayerPositionCentered raises its upper bound to the lower one when the area is
        // smaller than the window, so coerceIn never gets an empty range and the window then sits
        // at the margin.
        TrayEdge.Left -> Point(minX + MINI_MARGIN, miniPlayerPositionCentered(a.y, MINI_H, minY, maxY))
        TrayEdge.Right -> Point(maxX - MINI_W - MINI_MARGIN, miniPlayerPositionCentered(a.y, MINI_H, minY, maxY))
    }
}

/** Center [size] on [at], kept [MINI_MARGIN] inside [min]..[max]. */
private fun miniPlayerPositionCentered(at: Int, size: Int, min: Int, max: Int): Int =
    (at - size / 2).coerceIn(min + MINI_MARGIN, maxOf(min + MINI_MARGIN, max - size - MINI_MARGIN))

@Composable
private fun MiniPlayerContent(graph: AppGraph, onOpenApp: () -> Unit, onClose: () -> Unit) {
    val player = graph.player
    val status by player.status.collectAsStateWithLifecycle()
    val queue by player.queue.collectAsStateWithLifecycle()
    val item = queue.currentItem
    val playing = status.state.isPlaying

    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        // Top: art, title/channel, and the two window controls (open app · close).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.MusicNote,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The note icon stays underneath and shows whenever there is no loader, no
                // thumbnail URL, or the image has not loaded yet.
                graph.imageLoader?.let { loader ->
                    item?.displayThumbnailUrl?.let {
                        AsyncImage(loader, it, contentDescription = null, modifier = Modifier.fillMaxSize())
                    }
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(
                    item?.displayTitle ?: stringResource(Res.string.mini_player_nothing_playing),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                item?.displaySubtitle?.let {
                    Text(
                        it,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(onOpenApp, modifier = Modifier.size(30.dp).a11yActionLabel(stringResource(Res.string.cd_open_app))) {
                Icon(Icons.Default.OpenInNew, null, Modifier.size(18.dp))
            }
            IconButton(onClose, modifier = Modifier.size(30.dp).a11yActionLabel(stringResource(Res.string.cd_close))) {
                Text("✕", fontSize = 12.sp)
            }
        }
        // A thin progress row.
        Spacer(Modifier.height(6.dp))
        TrayProgressRow(player)
        Spacer(Modifier.height(2.dp))
        // Bottom: transport controls centered, play/pause larger.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(player::skipPrev, modifier = Modifier.size(32.dp).a11yActionLabel(stringResource(Res.string.cd_previous))) {
                Icon(Icons.Default.SkipPrevious, null, Modifier.size(18.dp), tint = Color.Unspecified)
            }
            // The label follows the icon, so it announces the action the press will perform.
            IconButton(player::togglePlay, modifier = Modifier.size(36.dp).a11yActionLabel(stringResource(if (playing) Res.string.cd_pause else Res.string.cd_play))) {
                Icon(
                    if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                    null,
                    Modifier.size(26.dp),
                )
            }
            IconButton(player::skipNext, modifier = Modifier.size(32.dp).a11yActionLabel(stringResource(Res.string.cd_next))) {
                Icon(Icons.Default.SkipNext, null, Modifier.size(18.dp), tint = Color.Unspecified)
            }
        }
    }
}

/**
 * The mini player's progress row: the position label, a [SlimSeekBar] strip marking skip
 * segments, and the duration label (or LIVE, which jumps to the live edge when seekable).
 */
@Composable
private fun TrayProgressRow(player: Player) {
    val progress by player.progress.collectAsStateWithLifecycle()
    val skipSegments by player.skipSegments.collectAsStateWithLifecycle()
    val durationMs = progress.durationMs
    // Fractions are recomputed only when the segments or the duration change, not on every
    // position tick.
    val skipFractions = remember(skipSegments, durationMs) {
        skipSegmentFractions(skipSegments, durationMs)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty string keeps the label's slot in the row when no position text exists.
        Text(
            progress.progressLabel ?: "",
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.clearAndSetSemantics {}, // mirrored in the strip's A11y
        )
        // A seek maps the fraction back to milliseconds: 0.5 of 240_000 is 120_000. It is disabled
        // while the duration is unknown or not positive, so the product never uses a zero
        // duration.
        SlimSeekBar(
            fraction = if (durationMs > 0) {
                progress.positionMs.toFloat() / durationMs
            } else {
                0f
            },
            enabled = progress.seekable && durationMs > 0,
            onSeekFraction = { f -> player.seekTo((f * durationMs).toLong()) },
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
            progressColor = MaterialTheme.colorScheme.primary,
            gemColor = MaterialTheme.colorScheme.primary,
            a11y = progress.seekBarA11y(),
            gemSize = 22.dp,
            spanDp = 10.dp,
            thumbSize = 0.dp,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            skipFractions = skipFractions,
        )
        // The seek target is floored at 0 so a negative duration never yields a negative position.
        val liveTapModifier = if (progress.durationIsLive && progress.seekable) {
            // Tapping LIVE seeks to the live edge.
            Modifier.clickable(role = Role.Button) { player.seekTo(durationMs.coerceAtLeast(0L)) }
        } else {
            // Otherwise the label is left to the strip's value text for accessibility.
            Modifier.clearAndSetSemantics {}
        }
        Text(
            if (progress.durationIsLive) {
                stringResource(Res.string.badge_live)
            } else {
                // The placeholder keeps a fixed-width label while the duration is unknown.
                progress.durationLabel ?: "--:--"
            },
            fontSize = 10.sp,
            color = if (progress.highlightDuration) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = liveTapModifier,
        )
    }
}

/**
 * Installs the system tray icon with [menu] as its popup; a click reports its screen
 * location to [onClick]. The icon is removed again when this leaves the composition.
 */
@Composable
fun PlayerTray(icon: Painter, logger: Logger, menu: PopupMenu?, onClick: (Point) -> Unit) {
    val currentOnClick by rememberUpdatedState(onClick)
    // Keyed on icon and menu, so a change to either removes the old tray icon and installs a new
    // one. A changed onClick does not reinstall; it is read through currentOnClick instead.
    DisposableEffect(icon, menu) {
        // Without tray support no icon is created, and both disposal steps below do nothing.
        val tray = if (SystemTray.isSupported()) SystemTray.getSystemTray() else null
        val trayIcon = tray?.let {
            val px = it.trayIconSize.width
            val image: Image = if (isLinux) {
                linuxTrayImage(icon, px)
            } else {
                // Each scale becomes its own bitmap so the platform can pick the nearest one for
                // the display scale. For a 16 px tray slot the sizes are 16, 20, 24, 28, 32, 40
                // and 48 (rounded up).
                BaseMultiResolutionImage(*TRAY_SCALES.map { s -> icon.rasterize(ceil(px * s).toInt()) }.toTypedArray())
            }
            TrayIcon(image, DevInstance.appTitle).apply {
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        // Only the primary button opens the mini player; other buttons are left to
                        // the popup menu.
                        if (e.button == MouseEvent.BUTTON1) {
                            logger.debug("Tray icon clicked at ${e.locationOnScreen}")
                            // The click's screen location becomes the mini player's anchor for
                            // choosing its monitor and edge.
                            currentOnClick(e.locationOnScreen)
                        }
                    }
                })
                popupMenu = menu
                it.add(this)
            }
        }
        // The embedding frame is looked up only on Linux and only once an icon was actually added.
        val embed = if (isLinux && trayIcon != null) linuxTrayEmbedFrame() else null
        // Re-rasterizes the icon to the size of the Linux tray's embedding frame.
        val fit = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // The icon is kept square using the frame's shorter side. A zero size is skipped,
                // because a 0 px raster cannot be drawn.
                val size = minOf(e.component.width, e.component.height)
                if (trayIcon != null && size > 0) trayIcon.image = linuxTrayImage(icon, size)
            }
        }
        embed?.let { frame ->
            frame.addComponentListener(fit)
            // Fires once by hand so the icon fits the frame's current size without waiting for the
            // first real resize.
            fit.componentResized(ComponentEvent(frame, ComponentEvent.COMPONENT_RESIZED))
        }
        onDispose {
            // The listener is detached before the icon is removed, so a late resize does not swap
            // the image of an icon that has already left the tray.
            embed?.removeComponentListener(fit)
            // The menu is let go, so the next tray icon can take the same menu.
            trayIcon?.popupMenu = null
            if (trayIcon != null) tray?.remove(trayIcon)
        }
    }
}

/** The tray icon for Linux, rasterized at [px] with a √2 scale. */
private fun linuxTrayImage(icon: Painter, px: Int): BufferedImage = icon.rasterize(px, sqrt(2f))
