/*
 * Installs a downloaded Debian package through pkexec and apt-get, then starts the installed copy
 * from its launcher path. blockedReason checks the preconditions: a launcher exists, it lives
 * under /opt/, and pkexec and apt-get are executable. install itself only requires a non-null
 * launcher. If pkexec refuses or cannot run, install returns false and the app keeps running. A
 * nonzero apt-get exit is forgiven when dpkg-query already reports the target version as
 * installed.
 */
package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.update_blocked_no_pkexec
import io.eltavan.ui.resources.update_blocked_not_deb
import io.eltavan.ui.resources.update_blocked_not_installed

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.StringResource

/**
 * Installs the update's Debian package with `apt-get` through `pkexec`, then
 * relaunches the installed copy.
 */
class LinuxDebInstaller(private val launcher: File?) : Installer {
    override val extension: String = "deb"

    /**
     * The checks run in order, so a missing launcher is reported before a non-/opt path, and that
     * before missing tools; null means nothing blocks the install.
     */
    override val blockedReason: StringResource?
        get() {
            val launch = launcher
                ?: return Res.string.update_blocked_not_installed
            if (!launch.path.startsWith("/opt/")) return Res.string.update_blocked_not_deb
            // Both tools must exist at these fixed paths, since install invokes them by absolute
            // path.
            if (!File("/usr/bin/pkexec").canExecute() ||
                !File("/usr/bin/apt-get").canExecute()
            ) return Res.string.update_blocked_no_pkexec
            return null
        }

    override suspend fun install(file: File, update: AppUpdate, beforeRelaunch: () -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            // Throws IllegalStateException when launcher is null, so blockedReason should be null
            // before this is called.
            val launch = checkNotNull(launcher) { "the app is not running from an installed copy" }
            // The lock timeout lets apt-get wait up to 60 seconds for the dpkg lock instead of
            // failing at once.
            val selfApply = exec("/usr/bin/pkexec", "/usr/bin/apt-get", "-o", "DPkg::Lock::Timeout=60", "install", "-y", file.absolutePath)
            // pkexec exits 126 when authorization is refused and 127 when it can't run.
            if (selfApply.exitCode == 126 || selfApply.exitCode == 127) return@withContext false
            // A failing exit still counts as success if the version landed anyway, e.g. exit 1
            // while dpkg-query reports "install ok installed 2.4.0-1" for 2.4.0.
            if (selfApply.exitCode != 0 && !isInstalled(update.versionName)) {
                // Keeps only the last 2,000 characters of output so the message stays bounded.
                val error = "apt-get exited ${selfApply.exitCode}: ${selfApply.output.takeLast(2_000)}"
                if (selfApply.output.contains("Could not get lock")) {
                    throw PackageManagerBusyException(error)
                }
                error(error)
            }
            // Reached only after a clean or verified install, just before the new copy starts.
            beforeRelaunch()
            // Relaunch the installed copy detached from this process.
            startDetached(launch.path)
            true
        }

    private fun isInstalled(versionName: String): Boolean {
        // The dollar signs are escaped so dpkg-query, not Kotlin, expands the Status and Version
        // fields.
        val state = exec("/usr/bin/dpkg-query", "-W", "-f=\${Status} \${Version}", "eltavan")
        // For versionName 2.4.0, "2.4.0" and "2.4.0-1" match but "2.4.01" does not, and any other
        // status fails the prefix check.
        val line = state.output.trim()
        // Accept the exact version or a Debian revision of it ("<version>-<revision>").
        return state.exitCode == 0 &&
            line.startsWith("$INSTALLED_STATUS ") &&
            line.removePrefix("$INSTALLED_STATUS ").let { version ->
                version == versionName || version.startsWith("$versionName-")
            }
    }

    private companion object {
        // dpkg-query status of a fully installed package.
        private const val INSTALLED_STATUS = "install ok installed"
    }
}
