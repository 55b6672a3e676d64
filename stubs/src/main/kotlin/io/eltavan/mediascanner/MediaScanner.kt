/**
 * Stand-in for the app's module io.eltavan.mediascanner, which this source release lacks: walks a
 * folder for audio and video files, reads their tags and keeps the media store in step with it.
 */
package io.eltavan.mediascanner

import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.mediastore.model.BucketDraft
import io.eltavan.mediastore.model.MediaStoreItem
import java.io.File
import java.io.IOException
import kmpcommon.uri.Uri
import kmpcommon.uri.filePath
import kmpcommon.uri.fileUri
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okio.FileMetadata
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

data class Document(val uri: Uri, val name: String, val sizeBytes: Long, val modifiedMs: Long)

interface DocumentsProvider {
    /** Throws an [IOException] when [uri] does not exist. */
    fun isFolder(uri: Uri): Boolean

    /** The media files under the folder [root], or [root] itself when it is a media file. */
    fun list(root: Uri): List<Document>
}

data class MediaTags(val title: String?, val artist: String?, val album: String?, val durationMs: Long?)

interface MetadataExtractor {
    suspend fun extract(uri: Uri): MediaTags
}

data class ScanError(val uri: Uri, val cause: Throwable)

/** Progress of one scan; the flow's last value holds the final counts. */
data class ScanProgress(
    val scanned: Int = 0,
    val added: Int = 0,
    val updated: Int = 0,
    val deleted: Int = 0,
    val errors: List<ScanError> = emptyList(),
)

class MediaScanner private constructor(
    private val store: BetterMediaStore,
    private val documents: DocumentsProvider,
    private val metadata: MetadataExtractor,
) {
    /**
     * Scans [root], a folder (registered as a library folder unless one holds it already; items
     * under it that are gone are deleted) or a single file. New files and files whose size or
     * modification time changed are read; a file that cannot be read is an error entry.
     */
    fun scan(root: Uri): Flow<ScanProgress> = flow {
        var p = ScanProgress()
        val folder = try {
            documents.isFolder(root)
        } catch (e: IOException) {
            emit(p.copy(errors = listOf(ScanError(root, e))))
            return@flow
        }
        if (folder) registerFolder(root)
        val known = store.itemsUnder(root).associateBy { it.uri }
        val seen = HashSet<Uri>()
        emit(p)
        for (doc in documents.list(root)) {
            seen += doc.uri
            val old = known[doc.uri]
            if (old == null || old.sizeBytes != doc.sizeBytes || old.modifiedMs != doc.modifiedMs) {
                try {
                    val m = metadata.extract(doc.uri)
                    store.upsertItem(
                        MediaStoreItem(
                            uri = doc.uri,
                            title = m.title?.takeIf { it.isNotBlank() } ?: doc.name.substringBeforeLast('.'),
                            artist = m.artist?.takeIf { it.isNotBlank() },
                            album = m.album?.takeIf { it.isNotBlank() },
                            durationMs = m.durationMs ?: 0,
                            sizeBytes = doc.sizeBytes,
                            modifiedMs = doc.modifiedMs,
                        ),
                    )
                    p = if (old == null) p.copy(added = p.added + 1) else p.copy(updated = p.updated + 1)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    p = p.copy(errors = p.errors + ScanError(doc.uri, e))
                }
            }
            p = p.copy(scanned = p.scanned + 1)
            emit(p)
        }
        if (folder) {
            val gone = known.keys - seen
            gone.forEach { store.deleteItem(it) }
            p = p.copy(deleted = gone.size)
        }
        emit(p)
    }.flowOn(Dispatchers.IO)

    private fun registerFolder(root: Uri) {
        val path = root.filePath()
        val held = store.childBuckets(null).any { b ->
            val top = b.uri.filePath().trimEnd(File.separatorChar)
            path == top || path.startsWith(top + File.separator)
        }
        if (!held) store.upsertBucket(BucketDraft(root, File(path).name.ifEmpty { path }))
    }

    companion object {
        fun create(
            store: BetterMediaStore,
            documentsProvider: DocumentsProvider,
            metadataExtractor: MetadataExtractor,
        ): MediaScanner = MediaScanner(store, documentsProvider, metadataExtractor)
    }
}

/** Audio and video files of a local folder, picked by extension. */
class FileSystemDocumentsProvider(private val fileSystem: FileSystem) : DocumentsProvider {
    override fun isFolder(uri: Uri): Boolean = fileSystem.metadata(uri.filePath().toPath()).isDirectory

    override fun list(root: Uri): List<Document> {
        val path = root.filePath().toPath()
        val out = ArrayList<Document>()
        fun visit(p: Path, m: FileMetadata) {
            if (m.isDirectory) {
                fileSystem.listOrNull(p)?.forEach { child -> fileSystem.metadataOrNull(child)?.let { visit(child, it) } }
            } else if (m.isRegularFile && p.name.substringAfterLast('.', "").lowercase() in MEDIA_EXTENSIONS) {
                out += Document(p.toString().fileUri(), p.name, m.size ?: 0, m.lastModifiedAtMillis ?: 0)
            }
        }
        fileSystem.metadataOrNull(path)?.let { visit(path, it) }
        return out
    }

    private companion object {
        val MEDIA_EXTENSIONS = setOf(
            "mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "wma", "aif", "aiff", "ape", "wv", "mka",
            "mp4", "m4v", "mkv", "webm", "mov", "avi", "wmv", "flv", "mpg", "mpeg", "ts", "3gp",
        )
    }
}

/** Tags and duration read by ffmpeg; a file ffmpeg cannot read throws an [IOException]. */
class FfmpegMetadataExtractor(private val getter: FfmpegMetadataGetter) : MetadataExtractor {
    override suspend fun extract(uri: Uri): MediaTags {
        val m = getter.read(uri.filePath()) ?: throw IOException("ffmpeg cannot read $uri")
        return MediaTags(m.title, m.artist, m.album, m.durationMs)
    }
}
