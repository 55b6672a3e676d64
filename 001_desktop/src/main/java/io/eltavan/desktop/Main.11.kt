package io.eltavan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.ui.AppGraph
import io.eltavan.ui.DesignPalette
import io.eltavan.ui.EltaVanTheme
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.cd_close
import io.eltavan.ui.resources.cd_fullscreen
import io.eltavan.ui.resources.cd_maximize
import io.eltavan.ui.resources.cd_minimize
import io.eltavan.ui.resources.cd_restore_window
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.jetbrains.compose.resources.stringResource
import java.awt.Frame

// This file shows part of a larger file of top-level functions. It holds the composable that
// builds the main window's content: the title bar, the window controls, the shortcuts overlay
// and the app body. Members declared elsewhere that this part uses:
//   fun WindowsCaptionButton(label: String, glyph: CaptionGlyph, ink: Color, onClick: () -> Unit)
//   fun MacTrafficLight(color: Color, label: String, glyph: TrafficGlyph, onClick: () -> Unit)
//   fun shortcutsHelpVisible(shortcutsHelpOpen: MutableState<Boolean>): Boolean
//   fun readGraph(graphState: MutableState<AppGraph?>): AppGraph?
//   by name only: disposeWindowEffect, shortcutsHelpEffect, shortcutsHelpContent, readAlwaysOnTop,
//   pinContent, windowResizeEffect, graphResizeEffect, appContent
@Composable
private fun FrameWindowScope.mainWindowContent(
    frame: DesktopFrame,
    windowScope: FrameWindowScope,
    mediaFailure: LinkageError?,
    palette: DesignPalette,
    frameBorder: Color,
    graphState: MutableState<AppGraph?>,
    settings: AppStoreSettings,
    mediaProblem: NativeLoadProblem?,
    instance: SingleInstance,
    appStore: AppStore,
    darkBar: Boolean,
    closeApp: () -> Unit,
    lockedCookies: MutableState<LockedCookieVault?>,
    bootError: MutableState<NativeLoadProblem?>,
    bootProblem: MutableState<NativeLoadProblem?>,
) {
    val graph = readGraph(graphState)

    // Escape handling for the now-playing view and the frame.
    EscapeCascade(graph?.pip?.nowPlayingOpen, frame)

    // Keyed on the window, so cleanup is tied to this window instance.
    DisposableEffect(windowScope.window) { disposeWindowEffect(frame, windowScope, mediaFailure, this) }

    // Cheat sheet open state; kept per session.
    val shortcutsHelpOpen = remember { mutableStateOf(false) }
    DisposableEffect(Unit) { shortcutsHelpEffect(shortcutsHelpOpen, this) }
    if (shortcutsHelpVisible(shortcutsHelpOpen)) {
        EltaVanTheme(palette) { shortcutsHelpContent(shortcutsHelpOpen) }
    }

    // A thin border outlines the window except in fullscreen.
    val rootFocusManager = LocalFocusManager.current
    Column(
        Modifier
            .fillMaxSize()
            .let { if (frame.fullscreen) it else it.border(1.dp, frameBorder) }
            // Root-level key handling for the window.
            .onKeyEvent(remember(rootFocusManager) { FocusKeyHandler(rootFocusManager) }),
    ) {
        // Fullscreen has no title bar.
        if (!frame.fullscreen) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(palette.surfaceElevated)
                    .pointerInput(Unit) { handletitleBarGestures(this, frame) },
            ) {
                // The whole bar drags the window.
                WindowDraggableArea(Modifier.fillMaxSize()) {}

                val dark = darkBar
                val barInk = if (dark) Color.White else palette.inkStrong

                // Always-on-top pin state, seeded from the window.
                val onTop = remember { mutableStateOf(windowScope.window.isAlwaysOnTop) }
                // Keyed on the current pin value, so every toggle cancels the previous sync and
                // starts a new one with the new value.
                LaunchedEffect(readAlwaysOnTop(onTop)) { AlwaysOnTopSync(windowScope, onTop) }
                val pinButton: @Composable (Modifier) -> Unit =
                    { mod -> pinContent(palette, dark, onTop, mod) }

                if (isWindows) {
                    // Windows: title + native-like caption buttons on the right.
                    Text(
                        DevInstance.appTitle,
                        Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
                        color = barInk,
                        fontSize = 12.sp,
                    )
                    Row(
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        pinButton(Modifier.padding(end = 6.dp))
                        WindowsCaptionButton(stringResource(Res.string.cd_minimize), CaptionGlyph.Minimize, barInk) {
                            windowScope.window.extendedState = Frame.ICONIFIED
                        }
                        WindowsCaptionButton(
                            stringResource(
                                if (frame.zoomed) {
                                    Res.string.cd_restore_window
                                } else {
                                    Res.string.cd_maximize
                                },
                            ),
                            if (frame.zoomed) CaptionGlyph.Restore else CaptionGlyph.Maximize,
                            barInk,
                        ) {
                            frame.toggleZoom()
                        }
                        WindowsCaptionButton(stringResource(Res.string.cd_close), CaptionGlyph.Close, barInk, closeApp)
                    }
                } else {
                    // macOS: floating traffic lights at the left edge, centered title.
                    Row(
                        Modifier.align(Alignment.CenterStart).padding(start = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MacTrafficLight(Color(0xFFFF5F57), stringResource(Res.string.cd_close), TrafficGlyph.Close, closeApp)
                        MacTrafficLight(
                            Color(0xFFFEBC2E),
                            stringResource(Res.string.cd_minimize),
                            TrafficGlyph.Minimize,
                        ) {
                            windowScope.window.extendedState = Frame.ICONIFIED
                        }
                        MacTrafficLight(
                            Color(0xFF28C840),
                            stringResource(Res.string.cd_fullscreen),
                            TrafficGlyph.Fullscreen,
                        ) {
                            frame.toggleFullscreen()
                        }
                    }
                    Text(
                        DevInstance.appTitle,
                        Modifier.align(Alignment.Center).fillMaxWidth(0.5f),
                        color = barInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // On macOS the pin sits at the right edge because the left edge holds the
                    // traffic lights.
                    pinButton(Modifier.align(Alignment.CenterEnd).padding(end = 6.dp))
                }
            }
        }

        val g = readGraph(graphState)
        // Remembered so the resize listener and the collector below share one flow across
        // recompositions.
        val resizePulse = remember {
            // One buffered slot with DROP_OLDEST means emitting never suspends and a burst of
            // resize events collapses into at most one pending pulse. Since the payload is Unit,
            // dropping older pulses loses nothing.
            MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        }
        DisposableEffect(windowScope.window) { windowResizeEffect(windowScope, this) }
        // Keyed on the graph as well, so the listener is disposed and registered again whenever
        // the graph instance changes, including from null to loaded.
        DisposableEffect(windowScope.window, g) { graphResizeEffect(g, windowScope, resizePulse, this) }
        // Restarts with the graph, so pulses are always applied to the current one.
        LaunchedEffect(g) { GraphResizeSync(g, resizePulse) }

        // Start the bootstrap once.
        val bootScope = rememberCoroutineScope()
        // The Unit key runs the bootstrap once while this content stays composed; recomposition
        // does not restart it.
        LaunchedEffect(Unit) {
            runBootstrap(
                appStore,
                lockedCookies,
                settings,
                mediaProblem,
                mediaFailure,
                instance,
                graphState,
                bootError,
                bootProblem,
            )
        }

        // Weight 1 gives the body all height left below the title bar, or the whole window in
        // fullscreen.
        Box(Modifier.weight(1f)) {
            EltaVanTheme(palette) {
                appContent(bootScope, settings, mediaProblem, instance, mediaFailure, bootError, bootProblem, graphState, lockedCookies)
            }
        }
    }
}
