package io.eltavan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import io.eltavan.ui.AppGraph
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.eltavan_logo
import io.eltavan.ui.showsPause
import io.eltavan.desktop.resources.Res as DesktopRes
import io.eltavan.desktop.resources.musicx8_logo_dock
import java.awt.Point
import kmpcommon.log.ConsoleAppender
import kmpcommon.log.Level
import kmpcommon.log.Logger
import kmpcommon.log.appendersOf
import org.jetbrains.compose.resources.painterResource

/**
 * Console logger at INFO. The tray and Jump List log through named forks of it.
 */
private val rootLogger = Logger(Level.INFO, appendersOf(ConsoleAppender()))

// Path of the native launcher, used for the taskbar Jump List; null when there is none.
private val jumpListExe: String? = System.getProperty("jpackage.app-path")

// Application content: main window, tray icon, dock menu, Jump List and mini player.
@Composable
private fun ApplicationScope.applicationContent(instance: SingleInstance, settings: AppStoreSettings, mediaFailure: LinkageError, mediaProblem: NativeLoadProblem, appStore: AppStore) {
    val dockPainter = painterResource(DesktopRes.drawable.musicx8_logo_dock)
    androidx.compose.runtime.LaunchedEffect(dockPainter) { dockTileEffect(dockPainter) }
    if (isLinux()) {
        val logo = painterResource(DesktopRes.drawable.musicx8_logo_dock)
        androidx.compose.runtime.LaunchedEffect(logo) { linuxLogoEffect(logo) }
    }

    val graph = remember { mutableStateOf<AppGraph?>(null) }
    val bootError = remember { mutableStateOf<String?>(null) }
    val bootProblem = remember { mutableStateOf<NativeLoadProblem?>(null) }
    val lockedCookies = remember { mutableStateOf<Pair<List<String>, String>?>(null) }
    val windowVisible = remember { mutableStateOf(true) }
    // Read once per composition. `first` is the size and `second` the position. The same snapshot
    // seeds both the window state and `DesktopFrame`.
    val prefsSnapshot = remember { loadWindowPrefs() }
    val windowState = rememberWindowState(
        size = prefsSnapshot.first,
        position = prefsSnapshot.second,
    )
    val frame = remember { DesktopFrame(windowState, prefsSnapshot.first, prefsSnapshot.second) }
    val quitScope = rememberCoroutineScope()
    val quitting = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(windowState) { windowPrefsEffect(windowState, frame) }
    androidx.compose.runtime.LaunchedEffect(Unit) { workspaceVisibilityEffect(windowState, windowVisible) }
    // While the window is shown and not minimized, this reasserts visibility every 500 ms.
    // Changing either key cancels the loop and starts a new one.
    androidx.compose.runtime.LaunchedEffect(isWindowVisible(windowVisible), windowState.isMinimized) {
        while (true) {
            if (!windowState.isMinimized && isWindowVisible(windowVisible)) setWindowVisible(windowVisible, true)
            kotlinx.coroutines.delay(500)
        }
    }
    androidx.compose.runtime.LaunchedEffect(currentGraph(graph), isWindowVisible(windowVisible), windowState.isMinimized) {
        backgroundRunEffect(windowState, graph, windowVisible)
    }
    val volumeToastScope = rememberCoroutineScope()
    val showVolume: (Float) -> Unit = { level -> showVolumeToast(volumeToastScope, level) }
    val appTitle = DevInstance.appTitle
    // Closing the window only hides it while the queue has items, so playback continues. An empty
    // or missing queue quits instead. The window stays invisible until the graph exists or there
    // is a boot error, load problem or locked cookies to show.
    Window(
        onCloseRequest = { val q = currentGraph(graph)?.player?.queue?.value?.items; if (q != null && q.isNotEmpty()) setWindowVisible(windowVisible, false) else quitApp(frame, quitScope, quitting, instance, windowVisible, graph, this) },
        state = windowState,
        visible = isWindowVisible(windowVisible) && (currentGraph(graph) != null || bootError.value != null || bootProblem.value != null || lockedCookies.value != null),
        title = appTitle,
        icon = painterResource(Res.drawable.eltavan_logo),
        undecorated = true,
        transparent = true,
        onPreviewKeyEvent = { windowPreviewEvent(frame, graph, it) },
        onKeyEvent = { windowKeyEvent(showVolume, graph, it) },
    ) {
        windowContent(frame, instance, quitScope, this@applicationContent, settings, graph, windowVisible, mediaFailure, mediaProblem, appStore, lockedCookies, bootError, bootProblem, quitting, this)
    }

    val miniOpen = remember { mutableStateOf(false) }
    val miniAnchor = remember { mutableStateOf<Point?>(null) }
    val queueNotEmpty = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(currentGraph(graph)) {
        val q = currentGraph(graph)?.player?.queue
        // Without a graph there is no queue to watch, so the mini player is closed. The effect
        // runs again when the graph changes.
        if (q == null) { queueNotEmpty.value = false; setMiniOpen(miniOpen, false); return@LaunchedEffect }
        // Seeded from the current value so the tray and menus are right before the first emission
        // arrives.
        queueNotEmpty.value = q.value.items.isNotEmpty()
        q.collect { st ->
            queueNotEmpty.value = st.items.isNotEmpty()
            if (st.items.isEmpty()) setMiniOpen(miniOpen, false)   // an emptied queue closes the mini player
        }
    }
    // False when there is no graph yet, so the menus show the play action.
    val playing = currentGraph(graph)?.player?.status?.collectAsState()?.value?.let { showsPause(it) } ?: false
    // One player menu: the dock menu on macOS, the tray icon's menu elsewhere.
    val queueIsNotEmpty = queueNotEmpty.value
    val canShowMenu = !isMac()
    val playerMenu = rememberPlayerMenu(playing = playing, queueNotEmpty = queueIsNotEmpty, canShowMenu = canShowMenu, togglePlay = { currentGraph(graph)?.player?.togglePlay() }, clearQueue = { setMiniOpen(miniOpen, false); currentGraph(graph)?.player?.clearQueue() }, quit = { quitApp(frame, quitScope, quitting, instance, windowVisible, graph, this) })
    if (isMac()) DockMenu(menu = playerMenu)
    // Taskbar Jump List with the player actions, while not quitting.
    val jumpDir = jumpListExe
    // Only when the native launcher path is known. It is dropped once quitting starts, so its
    // entries are not rebuilt during shutdown.
    if (jumpDir != null && !quitting.value) JumpListTasks(file = jumpDir, playing = playing, queueNotEmpty = queueNotEmpty.value, logger = rootLogger.fork("jump-list"))
    LaunchedEffect(instance) { singleInstanceEffect(instance, quitting, graph, miniOpen, frame, quitScope, windowVisible, this@applicationContent) }
    LaunchedEffect(currentGraph(graph)) { graphStateEffect(graph) }
    // Tray icon while a track is queued or the main window is hidden.
    if (!quitting.value && (queueNotEmpty.value || !isWindowVisible(windowVisible))) {
        PlayerTray(
            icon = painterResource(Res.drawable.eltavan_logo),
            logger = rootLogger.fork("tray"),
            onLeftClick = { pt -> onMiniTrayClick(miniAnchor, miniOpen, pt) },
            // The same menu the dock menu uses; null on macOS, where the dock menu covers it.
            menu = if (isMac()) null else playerMenu,
        )
    }
    val currentGraphValue = currentGraph(graph)
    // The mini player needs a graph. Toggling it open before boot finishes shows nothing.
    if (isMiniOpen(miniOpen) && currentGraphValue != null) {
        val aroundPt = miniAnchorOf(miniAnchor)
        // Opening the full window from the mini player also closes the mini player.
        MiniPlayerWindow(
            graph = currentGraphValue,
            anchorPt = aroundPt,
            onOpen = { setWindowVisible(windowVisible, true); setMiniOpen(miniOpen, false) },
            onClose = { setMiniOpen(miniOpen, false) },
        )
    }

    // Tray / mini toggle `windowVisible`; react to its changes.
    LaunchedEffect(isWindowVisible(windowVisible)) { visibleTrayEffect(windowVisible) }

}
