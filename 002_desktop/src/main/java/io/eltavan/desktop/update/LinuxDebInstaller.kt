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
 * Installs a `.deb` update through `pkexec` and `apt-get install`, then
 * relaunches the app from its installed location under /opt/.
 */
class LinuxDebInstaller(
    /** Where the running app was launched from, taken once at startup. */
    private val launcher: File?,
) : Installer {
    /**
     * Extension without a leading dot.
     */
    override val extension: String = "deb"

    override val blockedReason: StringResource?
        get() = when {
            launcher == null -> Res.string.update_blocked_not_installed
            // Only copies under /opt/ count as installed from the .deb package.
            !launcher.path.startsWith("/opt/") -> Res.string.update_blocked_not_deb
            // A .deb system needs polkit + apt present.
            !File("/usr/bin/pkexec").canExecute() ||
                !File("/usr/bin/apt-get").canExecute() -> Res.string.update_blocked_no_pkexec
            else -> null
        }

    override suspend fun install(file: File, update: AppUpdate): Boolean =
        withContext(Dispatchers.IO) {
            // Callers must check blockedReason first; a null launcher throws IllegalStateException
            // here.
            val launcher = checkNotNull(launcher) { "the app is not running from an installed copy" }
            val result =
                exec(arrayOf("/usr/bin/pkexec", "/usr/bin/apt-get", "install", "-y", file.absolutePath))
            when {
                // pkexec's codes for a refused or cancelled authorization: not an error to report.
                result.exitCode == 126 || result.exitCode == 127 -> false
                // Any other non-zero exit throws, carrying at most the last 2000 characters of
                // output.
                result.exitCode != 0 ->
                    error("apt-get exited ${result.exitCode}: ${result.output.takeLast(2000)}")
                else -> {
                    // Relaunch the installed binary.
                    ProcessBuilder(launcher.path).start()
                    // True means the new binary was started, so the caller can end this process.
                    true
                }
            }
        }
}
