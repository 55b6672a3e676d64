/**
 * Stand-in for the app's module kmpffmpeg.metadata, which this source release lacks: reads a
 * media file's tags, duration and embedded cover picture by running an ffmpeg executable.
 */
package kmpffmpeg.metadata

import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** [tags] has lower-case keys; [durationMs] is null when ffmpeg reports none. */
data class MediaMetadata(
    val title: String?,
    val artist: String?,
    val album: String?,
    val durationMs: Long?,
    val tags: Map<String, String>,
)

class FfmpegMetadataGetter(val ffmpegPath: String) {
    /** The file's tags and duration, or null when ffmpeg cannot read it. */
    suspend fun read(path: String): MediaMetadata? {
        // The first stream's tags fill in where the file has none (Ogg and Opus keep them there).
        val (out, err) = run("-i", path, "-map_metadata", "0", "-map_metadata", "0:s:0", "-f", "ffmetadata", "-") ?: return null
        val tags = parseFfmetadata(out.decodeToString())
        val duration = DURATION.find(err)?.destructured?.let { (h, m, s) ->
            (h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong()
        }
        return MediaMetadata(tags["title"], tags["artist"] ?: tags["album_artist"], tags["album"], duration, tags)
    }

    /** The bytes of the embedded cover picture, or null when there is none. */
    suspend fun coverArt(path: String): ByteArray? =
        run("-i", path, "-an", "-frames:v", "1", "-c:v", "copy", "-f", "image2pipe", "-")
            ?.first?.takeIf { it.isNotEmpty() }

    /** Runs ffmpeg; stdout bytes and stderr text, or null on a non-zero exit. */
    private suspend fun run(vararg args: String): Pair<ByteArray, String>? = runInterruptible(Dispatchers.IO) {
        val process = ProcessBuilder(ffmpegPath, "-hide_banner", "-nostdin", *args).start()
        try {
            val err = ByteArrayOutputStream()
            val errReader = thread(isDaemon = true) { process.errorStream.use { it.copyTo(err) } }
            val out = process.inputStream.use { it.readBytes() }
            errReader.join()
            if (process.waitFor() == 0) out to err.toString(Charsets.UTF_8) else null
        } finally {
            process.destroy()
        }
    }

    private companion object {
        val DURATION = Regex("""Duration: (\d+):(\d\d):(\d\d(?:\.\d+)?)""")

        /** The global section of an ffmetadata text: key=value lines, `\` escapes. */
        fun parseFfmetadata(text: String): Map<String, String> {
            val tags = LinkedHashMap<String, String>()
            val value = StringBuilder()
            var key: String? = null
            var escaped = false
            var comment = false
            for (c in text + "\n") {
                when {
                    comment -> comment = c != '\n'
                    escaped -> { value.append(c); escaped = false }
                    c == '\\' -> escaped = true
                    c == '\n' -> {
                        if (key == null && value.startsWith('[')) break
                        key?.let { tags.putIfAbsent(it.lowercase(), value.toString()) }
                        key = null
                        value.clear()
                    }
                    key == null && value.isEmpty() && (c == ';' || c == '#') -> comment = true
                    key == null && c == '=' -> { key = value.toString(); value.clear() }
                    else -> value.append(c)
                }
            }
            return tags
        }
    }
}
