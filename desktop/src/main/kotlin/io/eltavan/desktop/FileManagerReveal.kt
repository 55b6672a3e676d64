package io.eltavan.desktop

import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.menu_reveal_explorer
import io.eltavan.ui.resources.menu_reveal_file_manager
import io.eltavan.ui.resources.menu_reveal_finder
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.jetbrains.compose.resources.StringResource

// "Show in the file manager": run the platform's reveal command for [path].
// On Linux it asks the org.freedesktop.FileManager1 D-Bus service, with
// xdg-open on the parent directory as a fallback.

/**
 * Label for the "show in file manager" menu entry, named after the file
 * manager the platform actually reveals in.
 */
fun fileManagerRevealLabel(): StringResource =
    when (desktopOsKey()) {
        "macos" -> Res.string.menu_reveal_finder
        "windows" -> Res.string.menu_reveal_explorer
        else -> Res.string.menu_reveal_file_manager
    }

/** Reveal [path] in the platform file manager, file highlighted. */
fun revealInFileManager(path: String) {
    // Making the path absolute means the parent directory exists for any path other than a
    // filesystem root.
    val file = File(path).absoluteFile
    when (desktopOsKey()) {
        "macos" -> ProcessBuilder("open", "-R", file.path).start()
        "windows" -> ProcessBuilder("explorer.exe", "/select,", file.path).start()
        else ->
            if (!showItemsOverDbus(file)) {
                // A filesystem root has no parent, so the root itself is opened.
                val parent = file.parentFile ?: file
                ProcessBuilder("xdg-open", parent.path).start()
            }
    }
}

// Calls org.freedesktop.FileManager1.ShowItems through dbus-send; false if
// dbus-send cannot be started, does not finish within three seconds, or fails.
private fun showItemsOverDbus(file: File): Boolean {
    // The reply, with stderr merged into it, is discarded rather than piped, so dbus-send never
    // writes into a pipe that nobody reads.
    val process =
        try {
            ProcessBuilder(
                "dbus-send",
                "--session",
                "--print-reply",
                "--dest=org.freedesktop.FileManager1",
                "--type=method_call",
                "/org/freedesktop/FileManager1",
                "org.freedesktop.FileManager1.ShowItems",
                "array:string:file://" + file.toURI().rawPath,
                "string:",
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (error: IOException) {
            // A missing dbus-send is reported as false so that xdg-open is tried instead.
            return false
        }
    // The && ensures exitValue is only called after the process has finished, because it throws on
    // a running process.
    return process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0
}
