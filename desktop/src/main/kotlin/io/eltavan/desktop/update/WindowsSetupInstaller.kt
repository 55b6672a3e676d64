/*
 * Updates a Windows install by handing the work to a detached PowerShell script, so that the setup
 * runs only after this process exits. install writes the script beside the downloaded setup and
 * starts it with this process's id. It then calls beforeRelaunch and returns true. The script
 * waits for that id, runs the setup elevated and starts the launcher.
 */
package io.eltavan.desktop.update

import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.update_blocked_not_installed
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.StringResource

/**
 * Hands the downloaded setup `.exe` to a PowerShell script that waits for this process to exit,
 * runs the setup elevated and silently, and then starts the launcher again.
 */
class WindowsSetupInstaller(
    private val launcher: File?,
) : Installer {
    override val extension = "exe"

    /** Updating needs the installed launcher; [install] fails without it. */
    override val blockedReason: StringResource?
        get() = if (launcher == null) Res.string.update_blocked_not_installed else null

    override suspend fun install(file: File, update: AppUpdate, beforeRelaunch: () -> Unit) = withContext(Dispatchers.IO) {
        val launcher = checkNotNull(launcher) { "the app is not running from an installed copy" }
        // The script is written beside the downloaded file and overwritten on each update; ${'$'}
        // puts a literal dollar into the text so that PowerShell variables are not read as Kotlin
        // templates.
        val script = File(file.parentFile, "install-update.ps1")
        // Wait for this process to exit, run the setup silently with elevation and without a restart,
        // then start the app again.
        script.writeText(
            """
            param([int]${'$'}WaitPid, [string]${'$'}Setup, [string]${'$'}Launcher)
            Wait-Process -Id ${'$'}WaitPid -ErrorAction SilentlyContinue
            try {
                ${'$'}setupArgs = @('/SILENT', '/SUPPRESSMSGBOXES', '/NORESTART', '/SP-')
                Start-Process -FilePath ${'$'}Setup -Verb RunAs -Wait -ArgumentList ${'$'}setupArgs
            } catch {}
            Start-Process -FilePath ${'$'}Launcher
            """.trimIndent(),
        )
        // Because of the empty catch, a failed or declined setup still ends with the launcher
        // being started. Bypass lets the script file run whatever the machine's execution policy
        // is.
        startDetached(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
            "-File", script.path,
            "-WaitPid", ProcessHandle.current().pid().toString(),
            "-Setup", file.path,
            "-Launcher", launcher.path,
        )
        // Nothing is installed until this process exits, because the script's first step waits on
        // its id.
        beforeRelaunch()
        true
    }
}
