/*
 * Handles the app's keyboard shortcuts and lists them for the help dialog. handleGlobalShortcut
 * and handleArrowShortcut take Compose key events and return true when they consume one. Escape
 * instead goes through an AWT KeyEventDispatcher that EscapeCascade installs for the whole frame,
 * so it is seen before any focused component. The Shift state keeps the two handlers apart:
 * Ctrl/Cmd+Shift+arrows skip tracks, while Ctrl/Cmd+arrows without Shift change the volume or
 * seek.
 */
package io.eltavan.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.eltavan.player.Player
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

// Volume step of the arrow shortcuts, and their seek step.
private const val VOLUME_STEP = 0.05f
/**
 * Each Ctrl/Cmd+arrow press moves the volume by 0.05 or the position by 10 s; for example, volume
 * 0.50 becomes 0.55, and 42 s becomes 52 s.
 */
private const val SEEK_STEP_MS = 10_000L

/** The keys [handleGlobalShortcut], the refresh check, [handleArrowShortcut], focus moves and [EscapeCascade] take. */
internal val SHORTCUTS: List<Pair<String, String>> = listOf(
    "Ctrl/Cmd+P, Play/Pause key" to "Play or pause",
    "Ctrl/Cmd+Shift+→, Next key" to "Next",
    "Ctrl/Cmd+Shift+←, Previous key" to "Previous",
    "Stop key" to "Stop",
    "Ctrl/Cmd+↑ / ↓" to "Volume up / down",
    "Ctrl/Cmd+→ / ←" to "Seek forward / back 10 s",
    "F11, Ctrl+Cmd+F" to "Full screen",
    "Esc" to "Close now playing, then leave full screen",
    "F5, Ctrl/Cmd+R" to "Refresh",
    "F1, Ctrl/Cmd+/" to "This list of shortcuts",
    "Arrows" to "Move focus",
)

/**
 * The command modifier is Meta (Cmd) on macOS and Ctrl elsewhere.
 */
private val KeyEvent.isCommand: Boolean get() = if (isMac) isMetaPressed else isCtrlPressed

/** Player keys, full screen and the shortcuts help, on key-down; true when the key was taken. */
internal fun handleGlobalShortcut(
    event: KeyEvent,
    player: Player?,
    nowPlayingOpen: MutableState<Boolean>?,
    frame: DesktopFrame,
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    // Holding Alt rules out the command shortcuts, so Ctrl+Alt+P and similar combinations are not
    // taken here.
    val command = event.isCommand && !event.isAltPressed
    val playerAction: ((Player) -> Unit)? = when {
        // Media keys act whatever modifiers are held. P needs the command key without Shift, and
        // the Shift+arrow pairs leave the command+arrow keys without Shift to handleArrowShortcut.
        event.key == Key.MediaPlayPause || (command && !event.isShiftPressed && event.key == Key.P) -> Player::togglePlay
        event.key == Key.MediaNext || (command && event.isShiftPressed && event.key == Key.DirectionRight) -> Player::skipNext
        event.key == Key.MediaPrevious || (command && event.isShiftPressed && event.key == Key.DirectionLeft) -> Player::skipPrev
        event.key == Key.MediaStop -> Player::stop
        else -> null
    }
    if (playerAction != null) {
        // The keys are taken even before the graph exists, so they never leak into a text field.
        player?.let(playerAction)
        return true
    }
    // This checks Meta and Ctrl directly rather than isCommand, so it is the same pair of keys on
    // every platform; F11 needs no modifier.
    if (event.key == Key.F11 || (event.isMetaPressed && event.isCtrlPressed && event.key == Key.F)) {
        frame.toggleFullscreen()
        return true
    }
    if (event.key == Key.F1 || (command && event.key == Key.Slash)) {
        // The key is consumed even when no help toggle is registered.
        io.eltavan.ui.GlobalShortcutActions.toggleShortcutsHelp?.invoke()
        return true
    }
    return false
}

/** Ctrl/Cmd+arrows: volume up and down (the new level goes to [showVolume]), seek back and forth. */
internal fun handleArrowShortcut(event: KeyEvent, player: Player?, showVolume: (Float) -> Unit): Boolean {
    // Shift or Alt make this return false, leaving those combinations to other handlers. With no
    // player nothing is consumed, unlike the player keys in handleGlobalShortcut.
    if (event.type != KeyEventType.KeyDown || !event.isCommand || event.isShiftPressed || event.isAltPressed) return false
    val p = player ?: return false
    when (event.key) {
        Key.DirectionUp, Key.DirectionDown -> {
            p.volume += if (event.key == Key.DirectionUp) VOLUME_STEP else -VOLUME_STEP
            // The level is read back from the player after the change, so showVolume gets whatever
            // value the player kept.
            showVolume(p.volume)
        }
        Key.DirectionRight -> p.seekTo(p.progress.value.positionMs + SEEK_STEP_MS)
        // Clamped at zero: at 4 s, 4000 - 10000 = -6000, so the seek goes to 0.
        Key.DirectionLeft -> p.seekTo((p.progress.value.positionMs - SEEK_STEP_MS).coerceAtLeast(0))
        else -> return false
    }
    return true
}

/** Escape closes the now-playing view first, then leaves full screen; false when neither applies. */
internal fun escapeCascade(nowPlayingOpen: MutableState<Boolean>?, frame: DesktopFrame): Boolean = when {
    // When both apply, one press closes only the now-playing view and a second press leaves full
    // screen.
    nowPlayingOpen?.value == true -> { nowPlayingOpen.value = false; true }
    frame.fullscreen -> { frame.toggleFullscreen(); true }
    else -> false
}

/** Routes Escape pressed anywhere in the app through [escapeCascade] while composed. */
@Composable
internal fun EscapeCascade(nowPlayingOpen: MutableState<Boolean>?, frame: DesktopFrame) {
    // The dispatcher is registered once per frame and reads the latest nowPlayingOpen through this
    // state.
    val current = rememberUpdatedState(nowPlayingOpen)
    DisposableEffect(frame) {
        // Only an Escape press with no modifiers counts. Returning true tells the focus manager
        // the event is consumed, and false lets it reach the focused component as usual.
        val dispatcher = KeyEventDispatcher { e ->
            e.id == java.awt.event.KeyEvent.KEY_PRESSED && e.keyCode == java.awt.event.KeyEvent.VK_ESCAPE &&
                e.modifiersEx == 0 && escapeCascade(current.value, frame)
        }
        val focus = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        focus.addKeyEventDispatcher(dispatcher)
        onDispose { focus.removeKeyEventDispatcher(dispatcher) }
    }
}

/** The list of keyboard shortcuts. */
@Composable
internal fun ShortcutsHelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
        title = { Text("Keyboard shortcuts") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row shows the action on the left and its keys on the right, in the list's
                // order.
                for ((keys, action) in SHORTCUTS) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(action)
                        Text(keys, fontWeight = FontWeight.Medium)
                    }
                }
            }
        },
    )
}
