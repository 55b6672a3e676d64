/*
 * Builds queue items for a list of file URIs, reading tags through the optional extractor one file
 * after another, and hands them to the player to start at the first item.
 */
package io.eltavan.desktop

import io.eltavan.mediascanner.FfmpegMetadataExtractor
import io.eltavan.player.QueueItem
import io.eltavan.ui.AppGraph

import java.io.File

import kmpcommon.uri.Uri
import kmpcommon.uri.filePath

/**
 * Replaces the queue with the files [uris] and plays the first. Title, artist and duration come
 * from [metadata] when given, else the title is the file name. A file it cannot read throws.
 */
internal suspend fun playFiles(graph: AppGraph, uris: List<String>, metadata: FfmpegMetadataExtractor?) {
    val items = uris.map { s ->
        val uri = Uri.parse(s)
        val tags = metadata?.extract(uri)
        // Blank tag values count as absent, and an item with no duration tag carries 0.
        QueueItem(
            uri = uri,
            title = tags?.title?.takeIf { it.isNotBlank() } ?: File(uri.filePath()).nameWithoutExtension,
            subtitle = tags?.artist?.takeIf { it.isNotBlank() },
            durationMs = tags?.durationMs ?: 0,
        )
    }
    graph.player.setQueue(items, 0)
}
