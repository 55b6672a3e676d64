/*
 * Turns a 0..1 volume into a rounded percentage and shows it through the global message action.
 */
package io.eltavan.desktop

import io.eltavan.ui.GlobalShortcutActions
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.sound_volume

import kotlin.math.roundToInt

import org.jetbrains.compose.resources.getString

// Shows the player's volume (0..1) as a percentage message.
internal suspend fun showVolumeMessage(volume: Float) {
    // For example, 0.456 × 100 = 45.6, which rounds to 46.
    GlobalShortcutActions.showMessage(getString(Res.string.sound_volume, (volume * 100).roundToInt()))
}
