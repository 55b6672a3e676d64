/**
 * Stand-in for the app's module io.eltavan.download, which this source release lacks: offline
 * downloads. A download fetches a plain http(s) URL into the folder the settings hook names and
 * hands the finished file to the completion hook; tasks are kept in SQLite. YouTube (SABR) media,
 * whose resolver and servers are not in this build, is not downloaded.
 */
package io.eltavan.download

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.mediastore.exec
import io.eltavan.mediastore.rows
import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.SqlDelightSegmentIndex
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.nio.file.Files
import java.time.Duration
import kmpcommon.log.Logger
import kmphttp.KmpHttpClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.buffer

data class DownloadTask(
    val id: Long,
    val url: String,
    val title: String,
    val state: State,
    val bytesDone: Long = 0,
    /** -1 while unknown. */
    val bytesTotal: Long = -1,
    val filePath: String? = null,
    val error: String? = null,
) {
    enum class State { Queued, Running, Done, Failed }
}

object DownloadPipeline {
    /** A finished download: the file in the download folder and the server's content type. */
    data class Result(val file: File, val mimeType: String?)
}

fun downloadDatabaseJdbcDriver(url: String): SqlDriver = JdbcSqliteDriver(url)

/** The ffmpeg executable that the pipeline would mux with. */
class Ffmpeg(val path: String)

/** Where unfinished downloads are written. */
class DefaultDownloadStorage(val fileSystem: FileSystem, val baseDirectory: Path) {
    internal fun partFile(id: Long): Path = baseDirectory.also { fileSystem.createDirectories(it) } / "$id.part"
}

class DownloadStore(private val driver: SqlDriver, private val logger: Logger) {
    init {
        driver.exec(
            "CREATE TABLE IF NOT EXISTS download(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, title TEXT NOT NULL, " +
                "state TEXT NOT NULL, bytes_done INTEGER NOT NULL, bytes_total INTEGER NOT NULL, file TEXT, error TEXT, created_at INTEGER NOT NULL)",
        )
    }

    internal fun all(): List<DownloadTask> = driver.rows("SELECT id, url, title, state, bytes_done, bytes_total, file, error FROM download ORDER BY id") {
        DownloadTask(it.getLong(0)!!, it.getString(1)!!, it.getString(2)!!, DownloadTask.State.valueOf(it.getString(3)!!), it.getLong(4)!!, it.getLong(5)!!, it.getString(6), it.getString(7))
    }

    internal fun insert(url: String, title: String, now: Long): DownloadTask {
        val id = driver.rows(
            "INSERT INTO download(url, title, state, bytes_done, bytes_total, created_at) VALUES(?, ?, ?, 0, -1, ?) RETURNING id",
            url, title, DownloadTask.State.Queued.name, now,
        ) { it.getLong(0)!! }.single()
        return DownloadTask(id, url, title, DownloadTask.State.Queued)
    }

    internal fun save(t: DownloadTask) {
        driver.exec(
            "UPDATE download SET state = ?, bytes_done = ?, bytes_total = ?, file = ?, error = ? WHERE id = ?",
            t.state.name, t.bytesDone, t.bytesTotal, t.filePath, t.error, t.id,
        )
    }
}

class DownloadService(
    private val store: DownloadStore,
    private val scope: CoroutineScope,
    private val nowWallClockMs: () -> Long,
    sabrSpecResolver: Any?,
    httpClient: KmpHttpClient,
    private val userAgent: String,
    ffmpeg: Ffmpeg?,
    private val storage: DefaultDownloadStorage,
    segmentCache: MediaCache,
    segmentIndex: SqlDelightSegmentIndex,
    private val logger: Logger,
    /** The folder new downloads go to. */
    private val settings: suspend () -> String,
    /** Gets each finished download. */
    private val scanHook: suspend (DownloadTask, DownloadPipeline.Result) -> Unit,
    sabrResolver: Any?,
) {
    private val http = httpClient.okHttp.newBuilder().followRedirects(true).followSslRedirects(true).callTimeout(Duration.ZERO).build()
    private val log = logger.fork("download")
    private val tasks = MutableStateFlow(
        store.all().map {
            if (it.state == DownloadTask.State.Done || it.state == DownloadTask.State.Failed) it
            else it.copy(state = DownloadTask.State.Failed, error = "interrupted").also(store::save)
        },
    )

    /** Every download, oldest first. */
    val downloads: StateFlow<List<DownloadTask>> = tasks.asStateFlow()

    /** Starts downloading [url] (http or https). */
    fun enqueue(url: String, title: String? = null): DownloadTask {
        val name = title ?: url.toHttpUrlOrNull()?.pathSegments?.lastOrNull { it.isNotBlank() } ?: url
        val task = store.insert(url, name, nowWallClockMs())
        tasks.update { it + task }
        scope.launch { run(task) }
        return task
    }

    private fun publish(t: DownloadTask, save: Boolean = true): DownloadTask {
        if (save) store.save(t)
        tasks.update { list -> list.map { if (it.id == t.id) t else it } }
        return t
    }

    private suspend fun run(queued: DownloadTask) {
        var task = publish(queued.copy(state = DownloadTask.State.Running))
        val result = try {
            val folder = File(settings().ifBlank { throw IOException("no download folder set") }).apply { mkdirs() }
            val part = storage.partFile(task.id)
            val request = Request.Builder().url(task.url).header("User-Agent", userAgent).build()
            val (name, mime) = withContext(Dispatchers.IO) {
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("empty response")
                    var done = 0L
                    var shown = 0L
                    task = publish(task.copy(bytesTotal = body.contentLength()))
                    storage.fileSystem.sink(part).buffer().use { sink ->
                        val source = body.source()
                        while (true) {
                            ensureActive()
                            val n = source.read(sink.buffer, 64 * 1024)
                            if (n < 0) break
                            sink.emitCompleteSegments()
                            done += n
                            if (System.currentTimeMillis() - shown > 250) {
                                shown = System.currentTimeMillis()
                                task = publish(task.copy(bytesDone = done), save = false)
                            }
                        }
                    }
                    task = task.copy(bytesDone = done)
                    val name = resp.header("Content-Disposition")?.let { DISPOSITION.find(it)?.groupValues?.get(1) }
                        ?.let { URLDecoder.decode(it, Charsets.UTF_8) }
                        ?: resp.request.url.pathSegments.lastOrNull { it.isNotBlank() }
                    name to body.contentType()?.let { "${it.type}/${it.subtype}" }
                }
            }
            val target = freeName(folder, name?.replace(Regex("[/\\\\:*?\"<>|\\x00-\\x1f]"), "_")?.trim('.', ' ')?.ifEmpty { null } ?: "download-${task.id}")
            withContext(Dispatchers.IO) { Files.move(part.toNioPath(), target.toPath()) }
            task = publish(task.copy(state = DownloadTask.State.Done, filePath = target.path))
            DownloadPipeline.Result(target, mime)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(Logger.Level.WARN, "download ${task.id} failed", e)
            publish(task.copy(state = DownloadTask.State.Failed, error = e.message ?: e.javaClass.simpleName))
            return
        }
        try {
            scanHook(task, result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(Logger.Level.WARN, "download ${task.id} saved, but not registered", e)
        }
    }

    private fun freeName(folder: File, name: String): File {
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty() || base.isEmpty()) "" else ".$it" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) File(folder, name) else File(folder, "${base.ifEmpty { name }} ($it)$ext") }
            .first { !it.exists() }
    }

    private companion object {
        val DISPOSITION = Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
    }
}
