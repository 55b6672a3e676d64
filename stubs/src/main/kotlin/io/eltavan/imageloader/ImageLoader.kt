/**
 * Stand-in for the app's module io.eltavan.imageloader, which this source release lacks: loads
 * pictures (covers, thumbnails) through a list of fetchers, decodes them with Skia and keeps the
 * recent ones in memory.
 */
package io.eltavan.imageloader

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.security.MessageDigest
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kmpcommon.uri.filePath
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/** Gets the encoded bytes of a picture, or null when [url] is not its kind. */
fun interface ImageFetcher {
    suspend fun fetch(url: String): ByteArray?
}

/** http(s) pictures through [engine], kept as bytes under [byteCacheDir]. */
fun networkFetcher(engine: OkHttpClient, fs: FileSystem, byteCacheDir: Path): ImageFetcher = ImageFetcher { url ->
    if (!url.startsWith("http://") && !url.startsWith("https://")) return@ImageFetcher null
    withContext(Dispatchers.IO) {
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val cached = byteCacheDir / key
        if (fs.exists(cached)) return@withContext fs.read(cached) { readByteArray() }
        engine.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            resp.body?.bytes()?.also { bytes ->
                fs.createDirectories(byteCacheDir)
                fs.write(cached) { write(bytes) }
            }
        }
    }
}

/** Local pictures: file: URIs and plain paths. */
fun fileFetcher(): ImageFetcher = ImageFetcher { url ->
    val path = when {
        url.startsWith("file:") -> Uri.parse(url).filePath()
        url.startsWith("/") -> url
        else -> return@ImageFetcher null
    }
    withContext(Dispatchers.IO) { FileSystem.SYSTEM.run { if (exists(path.toPath())) read(path.toPath()) { readByteArray() } else null } }
}

class ImageSourceCache(val fs: FileSystem, val dir: Path, val maxSizeBytes: Long)

class DiskScaledImageCache(val fs: FileSystem, val dir: Path)

class DiskVariantIndex(val fs: FileSystem, val dir: Path)

/** A quarter of the heap, in bytes. */
fun defaultMemoryCacheBudget(): Long = Runtime.getRuntime().maxMemory() / 4

class ImageLoader(
    private val fetchers: List<ImageFetcher>,
    val scaledCache: DiskScaledImageCache,
    private val log: Logger,
    private val memoryBudget: Long,
    val variantIndex: DiskVariantIndex,
) {
    private val memory = LinkedHashMap<String, ImageBitmap>(16, 0.75f, true)
    private var memoryBytes = 0L

    /** The picture at [url] from the first fetcher that has it; null when none has or it does not decode. */
    suspend fun load(url: String): ImageBitmap? {
        synchronized(memory) { memory[url] }?.let { return it }
        for (fetcher in fetchers) {
            val bytes = try {
                fetcher.fetch(url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.fork("image").log(Logger.Level.WARN, "fetch failed: $url", e)
                null
            } ?: continue
            val image = withContext(Dispatchers.Default) {
                runCatching { org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            } ?: continue
            synchronized(memory) {
                memory.put(url, image)?.let { memoryBytes -= it.bytes() }
                memoryBytes += image.bytes()
                val iter = memory.entries.iterator()
                while (memoryBytes > memoryBudget && iter.hasNext()) {
                    memoryBytes -= iter.next().value.bytes()
                    iter.remove()
                }
            }
            return image
        }
        return null
    }

    private fun ImageBitmap.bytes() = width.toLong() * height * 4
}

@Composable
fun AsyncImage(
    loader: ImageLoader,
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val image by produceState<ImageBitmap?>(null, loader, url) { value = loader.load(url) }
    image?.let { Image(it, contentDescription, modifier, contentScale = contentScale) }
}
