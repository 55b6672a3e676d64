/**
 * Stand-in for the cover-art glue of the app's shared UI module io.eltavan.ui, which this source release
 * lacks: an image fetcher that reads the embedded cover of library files with ffmpeg, cached on disk.
 */
package io.eltavan.ui

import io.eltavan.imageloader.ImageFetcher
import io.eltavan.imageloader.ImageLoader
import io.eltavan.imageloader.ImageSourceCache
import io.eltavan.mediastore.BetterMediaStore
import java.io.File
import java.security.MessageDigest
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kmpcommon.uri.filePath
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Art of YouTube items, loaded through the app's image loader (read lazily: the loader is built after this). */
class YoutubeArt(private val loader: () -> ImageLoader) {
    suspend fun load(url: String) = loader().load(url)
}

fun loaderYoutubeArt(loader: () -> ImageLoader): YoutubeArt = YoutubeArt(loader)

/**
 * Covers of library items (file: URIs the [repository] holds), read with ffmpeg and kept in [cache]
 * keyed by [versionTag], path, size and date; a file without a cover is remembered as such. Network
 * items are left to the other fetchers ([youtubeArt] serves the UI for those).
 */
@Suppress("UNUSED_PARAMETER")
fun mediaStoreArtFetcher(
    art: FfmpegMetadataGetter,
    repository: BetterMediaStore,
    youtubeArt: YoutubeArt,
    log: Logger,
    cache: ImageSourceCache,
    versionTag: String,
): ImageFetcher = ImageFetcher { url ->
    if (!url.startsWith("file:")) return@ImageFetcher null
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return@ImageFetcher null
    if (withContext(Dispatchers.IO) { repository.item(uri) } == null) return@ImageFetcher null
    val file = File(uri.filePath())
    val key = MessageDigest.getInstance("SHA-256").digest("$versionTag|${file.path}|${file.length()}|${file.lastModified()}".toByteArray())
        .joinToString("") { "%02x".format(it) }
    val entry = cache.dir / key
    withContext(Dispatchers.IO) { if (cache.fs.exists(entry)) cache.fs.read(entry) { readByteArray() } else null }
        ?.let { return@ImageFetcher it.takeIf { b -> b.isNotEmpty() } }
    val bytes = try {
        art.coverArt(file.path)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.log(Logger.Level.WARN, "cover of ${file.name} not read", e)
        return@ImageFetcher null
    }
    withContext(Dispatchers.IO) {
        runCatching {
            cache.fs.createDirectories(cache.dir)
            cache.fs.write(entry) { write(bytes ?: ByteArray(0)) }
            val files = cache.fs.list(cache.dir).map { it to cache.fs.metadata(it) }.sortedBy { it.second.lastModifiedAtMillis ?: 0 }
            var total = files.sumOf { it.second.size ?: 0 }
            for ((p, m) in files) {
                if (total <= cache.maxSizeBytes) break
                cache.fs.delete(p)
                total -= m.size ?: 0
            }
        }.onFailure { log.log(Logger.Level.WARN, "cover cache not written", it) }
    }
    bytes
}
