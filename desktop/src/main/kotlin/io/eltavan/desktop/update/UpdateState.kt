/*
 * Models an offered app update as a sealed set of states. Every state after Idle carries the
 * AppUpdate it concerns, so a caller can choose what to show by matching on the state's type.
 */
package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate

import java.io.File

/** What [UpdateService] offers and how far its installer got. */
sealed interface UpdateState {
    data object Idle : UpdateState

    data class Available(val update: AppUpdate) : UpdateState

    /**
     * [done] of [total] bytes received so far.
     */
    data class Downloading(val update: AppUpdate, val done: Long, val total: Long) : UpdateState

    /** [installer] is downloaded and verified. */
    data class Ready(val update: AppUpdate, val installer: File) : UpdateState

    data class Installing(val update: AppUpdate) : UpdateState

    /** The downloaded installer could not install; [code] is shown to the user. */
    data class InstallFailed(val update: AppUpdate, val code: String) : UpdateState

    /**
     * The download of [failed] failed ([code]; [oversized] when it outgrew its announced size), or
     * the update is not [trusted]: its signature does not match the pin.
     */
    data class Failed(val code: String, val failed: AppUpdate, val oversized: Boolean = false, val trusted: Boolean = true) : UpdateState {
        /**
         * Gives Failed the same update property as the other states, returning [failed].
         */
        val update: AppUpdate get() = failed
    }
}
