/*
 * Picks the installer for the current platform and supplies the process helpers the installers use
 * for external tools. exec collects a command's merged output and exit code, run turns a non-zero
 * exit into an exception, and startDetached starts a command without waiting.
 */
package io.eltavan.desktop.update

import io.eltavan.desktop.isWindows
import java.io.File

/**
 * For example, macos on an aarch64 machine gives macos-arm64.
 */
fun desktopPlatformKey(os: String): String = "$os-${desktopArch()}"

/** `x64` or `arm64`. */
fun desktopArch(): String =
    if (System.getProperty("os.arch").lowercase() in setOf("aarch64", "arm64")) "arm64" else "x64"

fun installerFor(os: String): Installer {
    // A missing launcher path, or one that is not a regular file, gives null, which the macOS and
    // Windows installers report as not installed.
    val bundle = System.getProperty("jpackage.app-path")?.let(::File)?.takeIf(File::isFile)
    // On macOS the launcher sits inside the bundle, so its nearest ancestor ending in .app is
    // passed, or null if there is none.
    return when (os) {
        "macos" -> MacDmgInstaller(bundle?.let { file ->
            generateSequence(file) { it.parentFile }.firstOrNull { it.name.endsWith(".app") }
        })
        "windows" -> WindowsSetupInstaller(bundle)
        else -> LinuxDebInstaller(bundle)
    }
}

/** Starts the command without waiting for it, with no input and its output discarded. */
internal fun startDetached(vararg command: String) {
    ProcessBuilder(*command)
        .redirectInput(ProcessBuilder.Redirect.from(File(if (isWindows) "NUL" else "/dev/null")))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
}

internal fun exec(vararg command: String): ExecResult {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // The output is read to the end before waitFor, so a command with a lot of output cannot block
    // on a full pipe.
    val output = process.inputStream.reader().readText()
    return ExecResult(process.waitFor(), output)
}

internal fun run(vararg command: String) {
    val result = exec(*command)
    check(result.exitCode == 0) {
        "${command.first()} exited ${result.exitCode}: ${result.output.takeLast(2000)}"
    }
}
