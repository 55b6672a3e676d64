/*
 * Looks for an executable zenity on PATH and runs it off the main thread. Its exit code decides
 * whether to return the chosen path, return null, or fall back to Swing's JFileChooser on the main
 * dispatcher.
 */
package io.eltavan.desktop

import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Folder picker on Linux: zenity's GTK dialog when installed, else Swing's chooser. Null on cancel. */
internal object LinuxFolderPicker {
    suspend fun pick(owner: Frame?, title: String): File? {
        val zenity = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "zenity") }.firstOrNull { it.canExecute() }
        if (zenity != null) {
            // The tool waits for the dialog, hence the IO dispatcher. The trailing newline is
            // trimmed from its output, and empty output gives null.
            val run = withContext(Dispatchers.IO) {
                // A failure to start zenity becomes null, so neither exit-code check matches and
                // the Swing chooser is used.
                runCatching { runTool(zenity.path, "--file-selection", "--directory", "--title=$title") }.getOrNull()
            }
            // 0 = picked, 1 = cancelled; anything else falls through to Swing.
            if (run?.code == 0) return run.out.trimEnd('\n').takeIf { it.isNotEmpty() }?.let(::File)
            if (run?.code == 1) return null
        }
        // JFileChooser is a Swing component, so it is built and shown on the main dispatcher,
        // which is the Swing event thread on desktop.
        return withContext(Dispatchers.Main) {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                dialogTitle = title
            }
            if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        }
    }
}
