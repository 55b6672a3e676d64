/*
 * Installs a downloaded macOS disk image over the running app bundle and starts the new copy.
 * blockedReason lets callers check beforehand whether an install can work. install then stages the
 * image's app beside the bundle, checks its signature against the running one, swaps the two
 * through MacBundleSwap and relaunches. Every external step goes through run, so a non-zero exit
 * throws and install never returns false.
 */
package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.update_blocked_folder_read_only
import io.eltavan.ui.resources.update_blocked_mac_swap
import io.eltavan.ui.resources.update_blocked_not_installed
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.StringResource

/**
 * Replaces the .app bundle with the one inside the dmg:
 *
 * 1. Mount the dmg read-only (`-nobrowse -readonly -noautoopen`) and `ditto` the .app out of it to a
 *    staging path next to the install, then detach the image.
 * 2. When the running app carries a TeamIdentifier, require the staged app to verify and carry the
 *    same one, then exchange old and new through [MacBundleSwap].
 * 3. Delete the staging path and relaunch the app.
 */
class MacDmgInstaller(
    /** The running `.app` bundle, or null when not running from an installed bundle. */
    private val bundle: File?,
) : Installer {
    override val extension = "dmg"

    /**
     * Updating needs the installed bundle, a supported [MacBundleSwap] and write access to the
     * bundle's folder, where the replacement is staged.
     */
    override val blockedReason: StringResource?
        get() = when {
            // The checks run in order and the first failing one is reported; a bundle with no
            // parent folder also counts as read-only.
            bundle == null -> Res.string.update_blocked_not_installed
            !MacBundleSwap.isSupported() -> Res.string.update_blocked_mac_swap
            bundle.parentFile?.canWrite() == true -> null
            else -> Res.string.update_blocked_folder_read_only
        }

    override suspend fun install(file: File, update: AppUpdate, beforeRelaunch: () -> Unit): Boolean = withContext(Dispatchers.IO) {
        val bundle = checkNotNull(bundle) { "the app is not running from an installed copy" }
        // The staging copy is hidden and sits in the bundle's own folder, whose write access
        // blockedReason checks; for X.app and versionCode 42 it is .X.app.new-42.
        val staged = File(bundle.parentFile, ".${bundle.name}.new-${update.versionCode}")
        // Clears anything an earlier failed attempt at the same version left, so ditto copies into
        // an empty path.
        staged.deleteRecursively()

        // Mount into a private temp directory, hidden from Finder and without auto-opening anything.
        val mount = Files.createTempDirectory("eltavan-update").toFile()
        // A failed attach still removes the mount directory, which the finally below does not reach.
        runCatching { run("hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen", "-mountpoint", mount.path, file.path) }
            .onFailure { mount.delete() }.getOrThrow()
        try {
            // Only the top level of the image is searched, and the first directory ending in .app
            // is taken.
            val app = mount.listFiles()
                ?.firstOrNull { it.isDirectory && it.name.endsWith(".app") }
                ?: error("the disk image holds no .app")
            run("ditto", app.path, staged.path)
        } finally {
            // Detaching here means the image is unmounted even when ditto failed.
            run("hdiutil", "detach", "-force", mount.path)
            mount.delete()
        }
        try {
            // Only refuse a replacement when the running app is signed by a team: then the staged app
            // must verify and be signed by that same team. An ad-hoc signed build carries no
            // TeamIdentifier and is not checked.
            teamId(bundle)?.let { team ->
                run("codesign", "--verify", "--deep", "--strict", staged.path)
                // An unsigned staged app yields a null team and fails this check, which aborts
                // before the swap.
                check(teamId(staged) == team) { "the update is not signed by team $team" }
            }
            MacBundleSwap.exchange(bundle, staged)
        } finally {
            // Removes the staging path on success and failure alike, including a staged app that
            // failed the signature check.
            staged.deleteRecursively()
        }
        // Relaunch the swapped-in bundle as a new instance.
        beforeRelaunch()
        // -n starts a new instance even though this one is still running; the bundle path now
        // holds the swapped-in app.
        startDetached("open", "-n", bundle.path)
        true
    }

    /**
     * Reads the TeamIdentifier line from codesign's details: TeamIdentifier=ABCDE12345 gives
     * ABCDE12345, while a value of not set, a missing line or a non-zero exit gives null.
     */
    private fun teamId(app: File): String? {
        val result = exec("codesign", "-dv", "--verbose=2", app.path)
        // codesign writes its report to stderr
        if (result.exitCode != 0) return null
        return result.output.lineSequence()
            .firstOrNull { it.startsWith("TeamIdentifier=") }
                ?.substringAfter('=')
                ?.takeUnless { it == "not set" }
    }
}
