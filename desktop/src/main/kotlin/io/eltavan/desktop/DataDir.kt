/*
 * Prepares the desktop data directory, opens a database with recovery from corruption, and shows
 * an error window when the directory cannot be used. prepareDataDir makes sure the directory
 * exists, recreating the missing end of a dangling symlink chain, and proves it writable with a
 * probe file. openDatabase calls the caller's open function; if the failure's cause chain holds an
 * SQLite corruption code, it moves the database and its sidecar files to a timestamped name and
 * opens once more. dataDirUnusable logs the error and keeps a small Compose window open until the
 * user closes it.
 */
package io.eltavan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import io.eltavan.ui.DesignSpacing
import io.eltavan.ui.LanguageDirection
import io.eltavan.ui.EltaVanTheme
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.app_name
import io.eltavan.ui.resources.data_dir_unusable

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import java.nio.file.Path
import java.sql.SQLException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kmpcommon.log.Logger

import org.jetbrains.compose.resources.stringResource

import projectcommon.error.TechnicalException

/**
 * Suffixes of SQLite's side files, which moveDatabase moves along with the main file.
 */
private val SIDECARS = listOf("-wal", "-shm", "-journal")

@Throws(IOException::class)
fun prepareDataDir(dataDir: File): DataDirSetup {
    val path = dataDir.toPath()
    // Files.exists follows links, so a symlink whose target is missing counts as absent and is
    // handed to danglingLinkTarget.
    val setup =
        if (Files.exists(path)) {
            DataDirSetup.Ready
        } else {
            // Only the final link target is created with createDirectory, so its parent must
            // already exist; a plain missing path gets all its parents created.
            danglingLinkTarget(path)
                ?.let { target -> DataDirSetup.RecreatedLinkTarget(target).also { Files.createDirectory(target) } }
                ?: DataDirSetup.Created.also { Files.createDirectories(path) }
        }
    // The lambda throws itself, so the failure is a NotDirectoryException, an IOException, rather
    // than the IllegalStateException that check would raise.
    check(Files.isDirectory(path)) { throw NotDirectoryException(path.toString()) }
    // The pid in the name keeps processes sharing the directory from colliding on the same probe
    // file.
    val probe = path.resolve(".write-check-${ProcessHandle.current().pid()}")
    // Creating and then deleting the probe proves write access; either step throws an IOException
    // if access is missing.
    Files.newOutputStream(probe).close()
    Files.delete(probe)
    return setup
}

/**
 * Returns the first non-link path reached along the chain, or null when path itself is not a link;
 * for data to store to vault with vault missing, it returns vault.
 */
private fun danglingLinkTarget(path: Path): Path? {
    var current = path
    repeat(MAX_SYMLINK_DEPTH) {
        if (!Files.isSymbolicLink(current)) return current.takeIf { it != path }
        val target = Files.readSymbolicLink(current)
        // A relative target is resolved against the link's parent directory; an absolute target
        // replaces the path.
        current = current.parent?.resolve(target) ?: target
    }
    // Reached only when every one of the 16 hops still lands on a link.
    throw IOException("the data dir's symlinks loop")
}

fun <T> openDatabase(
    file: File,
    log: Logger,
    open: (File) -> T,
): T =
    try {
        open(file)
    } catch (error: Exception) {
        // Any failure that is not corruption propagates unchanged.
        if (!isCorruption(error)) throw error
        // The aside name adds .corrupt- and the local time to the second onto the full path, so it
        // stays in the same directory.
        val aside =
            File(
                "${file.path}.corrupt-${LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"),
                )}",
            )
        try {
            moveDatabase(file.toPath(), aside.toPath())
        } catch (moveError: IOException) {
            log.log(Logger.Level.WARN, "E92003 the unreadable ${file.name} could not be moved aside", moveError)
            // The corruption error is rethrown with the move failure attached to it as suppressed.
            error.addSuppressed(moveError)
            throw error
        }
        log.captureError(
            CorruptDatabaseException(file.name, error),
            "unreadable database moved to $aside, starting a new one",
        )
        // Opens a fresh database at the now empty path; a failure here propagates with no further
        // retry.
        open(file)
    }

// SQLite primary codes: SQLITE_CORRUPT (11) and SQLITE_NOTADB (26).
private fun isCorruption(throwable: Throwable): Boolean =
    generateSequence(throwable) { it.cause }
        .take(MAX_CAUSE_DEPTH)
        .filterIsInstance<SQLException>()
        .any { (it.errorCode and PRIMARY_CODE_MASK) == 11 || (it.errorCode and PRIMARY_CODE_MASK) == 26 }

// The WAL/SHM/journal files move with the database.
@Throws(IOException::class)
private fun moveDatabase(
    file: Path,
    aside: Path,
) {
    // Sidecars move before the main file; a missing one is skipped, while any other failure ends
    // the move before the main file is touched.
    SIDECARS.forEach { suffix ->
        try {
            Files.move(
                file.resolveSibling("${file.fileName}$suffix"),
                aside.resolveSibling("${aside.fileName}$suffix"),
            )
        } catch (_: NoSuchFileException) {
            // a sidecar need not exist
        }
    }
    Files.move(file, aside)
}

fun dataDirUnusable(
    dataDir: File,
    error: Throwable,
    log: Logger,
) {
    // The same code is logged and shown in the message, so the user's report can be matched to the
    // log.
    val code = "E92004"
    log.captureError(TechnicalException(code, "the data dir $dataDir cannot be used", cause = error))
    // With exitProcessOnExit false, closing the window returns to the caller instead of ending the
    // JVM.
    application(exitProcessOnExit = false) {
        Window(
            onCloseRequest = ::exitApplication,
            title = DevInstance.appTitle,
            state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(480.dp, 280.dp)),
        ) {
            EltaVanTheme {
                LanguageDirection {
                    Column(
                        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(DesignSpacing.space24),
                        verticalArrangement = Arrangement.spacedBy(DesignSpacing.space16, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(Res.string.app_name),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = stringResource(Res.string.data_dir_unusable, dataDir.path, code),
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Button(onClick = ::exitApplication) { Text("OK") }
                    }
                }
            }
        }
    }
}

private const val MAX_SYMLINK_DEPTH = 16
/**
 * Bounds the walk through causes, so a cause chain that loops back on itself cannot walk forever.
 */
internal const val MAX_CAUSE_DEPTH = 32
/**
 * Extended SQLite codes keep the primary code in the low byte; 267 & 0xFF is 11, so it counts as
 * corruption.
 */
private const val PRIMARY_CODE_MASK = 0xFF
