/*
 * Plays each batch of files handed to the app, once the graph exists, using ffmpeg-backed metadata
 * when an ffmpeg path resolves. Failures are logged and shown as a generic message, and the window
 * is asked to come forward after every batch.
 */
package io.eltavan.desktop

import androidx.compose.runtime.MutableState

import io.eltavan.mediascanner.FfmpegMetadataExtractor
import io.eltavan.ui.AppGraph
import io.eltavan.ui.GlobalShortcutActions
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.error_generic

import java.util.concurrent.CancellationException

import kmpffmpeg.metadata.FfmpegMetadataGetter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.getString

import projectcommon.error.TechnicalException

/**
 * Plays the files delivered through [IncomingFiles] once the [AppGraph] exists, reading their metadata
 * with ffmpeg when it can be found, and brings the window up afterwards.
 */
internal suspend fun openFiles(graphState: MutableState<AppGraph?>) {
    // Returns at once if the graph is not built yet, so no batches are collected in that case.
    val graph = graphState.value ?: return
    val ffmpegPath = withContext(Dispatchers.IO) { resolveFfmpeg() }
    // Without a resolved ffmpeg path, metadata stays null for every batch.
    val metadata = ffmpegPath?.let {
        FfmpegMetadataExtractor(FfmpegMetadataGetter(it))
    }
    IncomingFiles.uris.collect { uris ->
        try {
            playFiles(graph, uris, metadata)
        } catch (cause: CancellationException) {
            throw cause
        } catch (t: Exception) {
            val error = TechnicalException("E60067", "opening ${uris.size} file(s) failed", cause = t)
            rootLogger.fork("open-file").captureError(error)
            GlobalShortcutActions.showMessage(getString(Res.string.error_generic, error.code))
        }
        // Runs whether the batch played or failed.
        showWindowRequests.tryEmit(Unit)
    }
}
