/*
 * Writes the app log out of logs.db as text, either gzipped to a chosen file or as a plain copy
 * kept by LogWorker. Both paths share one writer that flushes before reading.
 */
package io.eltavan.desktop

import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the app log (logs.db, flushed first) to [file] as gzipped text, oldest line first. */
internal suspend fun exportLog(file: File) = writeLog(file, gzip = true)

// Flushes pending lines to logs.db, then writes every line of it to [file].
private suspend fun writeLog(file: File, gzip: Boolean) {
    // Must come before lines(), or lines still buffered would be missing from the output.
    flushLogs()
    val lines = logStore.lines()
    withContext(Dispatchers.IO) {
        // Missing parent folders are created, and an existing file is overwritten.
        file.parentFile?.mkdirs()
        val out = if (gzip) GZIPOutputStream(file.outputStream()) else file.outputStream()
        // Closing the writer with use also closes the gzip stream, which finishes the gzip data.
        out.bufferedWriter().use { w -> lines.forEach { w.appendLine(it) } }
    }
}

/**
 * Keeps a plain-text copy of the app log in `logs/eltavan.log` for feedback to attach; main
 * removes the copy a previous run left.
 */
internal class LogWorker(private val file: File) {
    /** Flushes pending lines to logs.db and rewrites the text copy from it. */
    suspend fun flush() = writeLog(file, gzip = false)

    /** The log files there are to attach. */
    fun filePaths(): List<String> = listOf(file).filter(File::isFile).map(File::getPath)
}

internal val logWorker = LogWorker(File(File(eltavanDataDir(), "logs"), "eltavan.log"))
