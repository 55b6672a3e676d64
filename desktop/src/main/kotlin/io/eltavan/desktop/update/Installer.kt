package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate

import java.io.File

import org.jetbrains.compose.resources.StringResource

/**
 * A platform's mechanism for installing a downloaded update and relaunching.
 */
interface Installer {
    /** The artifact kind to fetch from the release's assets (e.g. "deb"). */
    val extension: String

    /** Why this installer can't install an update, or null when it can. */
    val blockedReason: StringResource?

    /**
     * Installs [file] for [update] and relaunches the app. [beforeRelaunch] is
     * invoked just before the new copy is launched.
     *
     * Returns `true` if the caller must exit this process, `false` if the
     * install did not proceed and the caller must keep running.
     */
    suspend fun install(file: File, update: AppUpdate, beforeRelaunch: () -> Unit): Boolean
}
