/*
 * Adds nothing of its own: the media store, settings, optional scanner, task and result go
 * unchanged, in the same order, to registerCompletedDownload.
 */
package io.eltavan.desktop

import io.eltavan.download.DownloadPipeline
import io.eltavan.download.DownloadTask
import io.eltavan.mediascanner.MediaScanner
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.settings.FileSettingsStore
import io.eltavan.ui.registerCompletedDownload

/**
 * Hands a finished download to the shared completion registration.
 */
suspend fun onDownloadCompleted(
    mediaStore: BetterMediaStore,
    settings: FileSettingsStore,
    downloadScanner: MediaScanner?,
    task: DownloadTask,
    result: DownloadPipeline.Result,
) {
    // A null downloadScanner is passed on as is, so registerCompletedDownload decides what happens
    // without one.
    registerCompletedDownload(mediaStore, settings, downloadScanner, task, result)
}
