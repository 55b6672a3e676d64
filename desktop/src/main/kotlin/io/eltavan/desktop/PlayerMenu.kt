/*
 * Builds an AWT popup menu for the tray and the dock, and installs it as the macOS dock menu.
 * rememberPlayerMenu creates the menu items once, with listeners that call the latest callbacks,
 * and an effect keeps their labels and enabled state in step with playback. DockMenu attaches
 * whatever menu it is given to the taskbar and takes it off when it leaves composition.
 */
package io.eltavan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.cd_pause
import io.eltavan.ui.resources.cd_play
import io.eltavan.ui.resources.cd_stop_dismiss
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.Taskbar
import org.jetbrains.compose.resources.stringResource

/**
 * The player menu (Play/Pause, Stop, Quit) for the tray icon and the macOS dock; null when
 * [canShowMenu] is false. Play/Pause and Stop are enabled only with a non-empty queue.
 */
@Composable
internal fun rememberPlayerMenu(
    playing: Boolean,
    queueNotEmpty: Boolean,
    canShowMenu: Boolean,
    togglePlay: () -> Unit,
    clearQueue: () -> Unit,
    quit: () -> Unit,
): PopupMenu? {
    // The listeners are created once per menu, so they read these updated states to call the
    // latest lambdas rather than the ones from the first composition.
    val onToggle by rememberUpdatedState(togglePlay)
    val onStop by rememberUpdatedState(clearQueue)
    val onQuit by rememberUpdatedState(quit)
    val toggleLabel = stringResource(if (playing) Res.string.cd_pause else Res.string.cd_play)
    val stopLabel = stringResource(Res.string.cd_stop_dismiss)
    // Rebuilt only when canShowMenu changes. The items start without labels, which the effect
    // below sets, so a label change updates the existing items in place.
    val menu = remember(canShowMenu) {
        if (!canShowMenu) return@remember null
        PopupMenu().apply {
            add(MenuItem().apply { addActionListener { onToggle() } })
            add(MenuItem().apply { addActionListener { onStop() } })
            addSeparator()
            add(MenuItem("Quit").apply { addActionListener { onQuit() } })
        }
    }
    LaunchedEffect(menu, toggleLabel, stopLabel, queueNotEmpty) {
        menu ?: return@LaunchedEffect
        // Items 0 and 1 are the toggle and stop items, in the order they were added above.
        menu.getItem(0).apply { label = toggleLabel; isEnabled = queueNotEmpty }
        menu.getItem(1).apply { label = stopLabel; isEnabled = queueNotEmpty }
    }
    return menu
}

/** Sets [menu] as the macOS dock menu while composed. */
@Composable
internal fun DockMenu(menu: PopupMenu?) {
    DisposableEffect(menu) {
        val taskbar = if (Taskbar.isTaskbarSupported()) {
            Taskbar.getTaskbar().takeIf { it.isSupported(Taskbar.Feature.MENU) }
        } else null
        taskbar?.menu = menu
        // Cleared only if the dock still shows this menu, so a menu that another DockMenu set in
        // the meantime is left in place.
        onDispose { if (taskbar != null && taskbar.menu === menu) taskbar.menu = null }
    }
}
