package io.eltavan.desktop

import io.eltavan.mediascanner.FfmpegMetadataExtractor
import io.eltavan.mediascanner.FileSystemDocumentsProvider
import io.eltavan.mediascanner.MediaScanner
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.mediastore.model.BucketDraft
import io.eltavan.ui.FolderWriteProblem
import io.eltavan.ui.ScanResult
import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kmpcommon.uri.fileUri
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import okio.FileSystem

/**
 * Must be assigned before any function here runs; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
private lateinit var rootLogger: Logger

/** Opens a folder picker and scans whatever was chosen. */
private suspend fun scanPickedFolder(
    store: BetterMediaStore,
    onProgress: (Int) -> Unit,
): ScanResult? {
    // Null means the user changed their mind in the dialog. That is not an error.
    val folder = pickFolder() ?: return null
    val root = folder.absolutePath.fileUri()
    return scanUris(store, listOf(root), onProgress)
}

/**
 * Lets the user pick a folder and registers it as a bucket in the store.
 *
 * @return the stored address of the folder, or null if the picker was cancelled
 */
private suspend fun pickAndRegisterFolder(store: BetterMediaStore): String? {
    val folder = pickFolder() ?: return null
    val uri = folder.absolutePath.fileUri()
    store.upsertBucket(BucketDraft(uri, folder.name))
    return uri.toString()
}

/**
 * Checks whether downloads can actually be written into this folder, by
 * creating and removing a test file in it.
 */
private suspend fun probeDownloadFolder(folder: File): FolderWriteProblem? =
    withContext(Dispatchers.IO) {
        val log = rootLogger.fork("download-folder-probe", mapOf("folder" to folder.path))
        // A path that exists but is a regular file also counts as missing.
        if (!folder.isDirectory) return@withContext FolderWriteProblem.Missing

        val probe =
            try {
                // A generated unique name means an existing file in the folder is never
                // overwritten.
                Files.createTempFile(folder.toPath(), ".eltavan-write-test", null)
            } catch (error: AccessDeniedException) {
                log.log(Logger.Level.WARN, "test file refused", error)
                return@withContext FolderWriteProblem.NoPermission
            } catch (error: NoSuchFileException) {
                log.log(Logger.Level.WARN, "folder gone", error)
                return@withContext FolderWriteProblem.Missing
            } catch (error: Exception) {
                log.log(Logger.Level.WARN, "test file not created", error)
                return@withContext FolderWriteProblem.CannotCreateFiles
            }

        try {
            // Creating the file and writing to it can fail separately, so one byte is written too.
            // Null means the folder is usable.
            Files.write(probe, byteArrayOf(0))
            null
        } catch (error: AccessDeniedException) {
            log.log(Logger.Level.WARN, "test file not writable", error)
            FolderWriteProblem.NoPermission
        } catch (error: Exception) {
            log.log(Logger.Level.WARN, "test file not writable", error)
            FolderWriteProblem.CannotCreateFiles
        } finally {
            // A leftover probe file is only logged. It does not change the result.
            try {
                Files.deleteIfExists(probe)
            } catch (error: Exception) {
                log.log(Logger.Level.WARN, "test file left behind", error)
            }
        }
    }

/**
 * Re-scans whatever the library already knows about. When a specific folder is
 * given it re-scans just that one. Otherwise it re-scans every top-level folder.
 *
 * @param folderUri the folder to refresh, or null for the whole library
 */
private suspend fun rescanKnownRoots(
    store: BetterMediaStore,
    folderUri: String?,
    onProgress: (Int) -> Unit,
): ScanResult {
    val roots =
        if (folderUri != null) {
            listOf(Uri.parse(folderUri))
        } else {
            val buckets = store.childBuckets(null)
            // This returns before FFmpeg is resolved, so an empty library reports NoFolders rather
            // than ExtractorMissing.
            if (buckets.isEmpty()) return ScanResult.NoFolders
            buckets.map { it.uri }
        }
    return scanUris(store, roots, onProgress)
}

private suspend fun scanUris(
    store: BetterMediaStore,
    roots: List<Uri>,
    onProgress: (Int) -> Unit,
): ScanResult {
    // Tags are read through FFmpeg; without it nothing can be scanned.
    val ffmpeg = resolveFfmpeg() ?: return ScanResult.ExtractorMissing

    val scanner =
        MediaScanner.create(
            store,
            FileSystemDocumentsProvider(FileSystem.SYSTEM),
            FfmpegMetadataExtractor(FfmpegMetadataGetter(ffmpeg)),
        )

    var scanned = 0
    var added = 0
    var updated = 0
    var removed = 0
    var problems = 0

    // Roots are scanned one after another. An empty list gives Done with all counts zero.
    for (root in roots) {
        val result =
            scanner.scan(root)
                .onEach { progress -> onProgress(scanned + progress.scanned) }
                .last()

        result.errors.forEach { problem ->
            rootLogger.fork("library-scan").log(
                Logger.Level.WARN,
                "scan error at ${problem.uri}",
                problem.cause,
            )
        }

        scanned += result.scanned
        added += result.added
        updated += result.updated
        removed += result.deleted
        problems += result.errors.size
    }

    return ScanResult.Done(
        scanned,
        added,
        updated,
        removed,
        problems,
    )
}
