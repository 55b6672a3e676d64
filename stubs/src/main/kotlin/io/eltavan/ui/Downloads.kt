/**
 * Stand-in for the download glue of the app's shared UI module io.eltavan.ui, which this source release
 * lacks: the download folder setting and the registration of a finished download in the library.
 */
package io.eltavan.ui

import io.eltavan.download.DownloadPipeline
import io.eltavan.download.DownloadTask
import io.eltavan.mediascanner.MediaScanner
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.mediastore.model.BucketDraft
import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.settings.AppSettings
import io.eltavan.settings.StringBackedSettingsStore
import io.eltavan.settings.flow
import java.io.File
import kmpcommon.uri.filePath
import kmpcommon.uri.fileUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.withContext

/** The folder downloads go to: the setting, else the user's Music folder (null without a home folder). */
fun downloadLocationFolder(settings: StringBackedSettingsStore): String? =
    settings.flow(AppSettings.downloadFolder).value.ifBlank { null }
        ?: System.getProperty("user.home")?.let { File(it, "Music").path }

/**
 * Puts a finished download in the library: its folder becomes a library folder unless one holds it,
 * and the file is read by [downloadScanner] (or, without one, listed under the task's title).
 * Throws the scan's first problem.
 */
suspend fun registerCompletedDownload(
    mediaStore: BetterMediaStore,
    settings: StringBackedSettingsStore,
    downloadScanner: MediaScanner?,
    task: DownloadTask,
    result: DownloadPipeline.Result,
) {
    val file = result.file.absoluteFile
    val folder = file.parentFile ?: File(downloadLocationFolder(settings) ?: return)
    withContext(Dispatchers.IO) {
        val held = mediaStore.childBuckets(null).any {
            val top = it.uri.filePath().trimEnd(File.separatorChar)
            folder.path == top || folder.path.startsWith(top + File.separator)
        }
        if (!held) mediaStore.upsertBucket(BucketDraft(folder.path.fileUri(), folder.name))
    }
    val uri = file.path.fileUri()
    if (downloadScanner == null) {
        withContext(Dispatchers.IO) {
            mediaStore.upsertItem(MediaStoreItem(uri, task.title, sizeBytes = file.length(), modifiedMs = file.lastModified()))
        }
        return
    }
    downloadScanner.scan(uri).last().errors.firstOrNull()?.let { throw it.cause }
}
