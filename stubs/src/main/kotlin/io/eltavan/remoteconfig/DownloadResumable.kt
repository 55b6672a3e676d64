/**
 * Part of the stand-in for the app's module io.eltavan.remoteconfig: a download into a `.part`
 * file that resumes with an HTTP Range request and checks the final size and SHA-256.
 */
package io.eltavan.remoteconfig

import java.io.IOException
import kmphttp.KmpHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.FileSystem
import okio.HashingSink
import okio.Path
import okio.blackholeSink
import okio.buffer

/** The downloaded file does not have the expected size or hash. */
class DownloadMismatchException(message: String) : IOException(message)

/**
 * Downloads [url] into [part], continuing an earlier partial file, then checks it against
 * [expectedSize] and [sha256] (hex). [onProgress] gets the bytes on disk so far.
 */
suspend fun downloadResumable(
    client: KmpHttpClient,
    url: String,
    part: Path,
    fs: FileSystem,
    expectedSize: Long,
    sha256: String,
    onProgress: (Long) -> Unit,
) = withContext(Dispatchers.IO) {
    var done = if (fs.exists(part)) fs.metadata(part).size ?: 0L else 0L
    if (done > expectedSize) done = 0L.also { fs.delete(part) }
    if (done < expectedSize) {
        val request = Request.Builder().url(url).apply { if (done > 0) header("Range", "bytes=$done-") }.build()
        client.execute(request).use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for the download")
            val resumed = done > 0 && response.code == 206 &&
                response.header("Content-Range")?.startsWith("bytes $done-") == true
            if (!resumed) done = 0L
            val source = response.body!!.source()
            (if (resumed) fs.appendingSink(part) else fs.sink(part)).buffer().use { out ->
                while (true) {
                    ensureActive()
                    val n = source.read(out.buffer, 65_536)
                    if (n == -1L) break
                    out.emit()
                    done += n
                    onProgress(done)
                }
            }
        }
    }
    val size = fs.metadata(part).size
    if (size != expectedSize) throw DownloadMismatchException("downloaded $size bytes, expected $expectedSize")
    val hash = HashingSink.sha256(blackholeSink()).use { sink ->
        fs.source(part).buffer().use { it.readAll(sink) }
        sink.hash.hex()
    }
    if (!hash.equals(sha256, ignoreCase = true)) throw DownloadMismatchException("sha256 $hash, expected $sha256")
}
