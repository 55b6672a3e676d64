/*
 * Runs a real download through buildDownloadService against a one-route HttpServer on a free
 * loopback port. It then waits for the task to finish, for the file to match byte for byte, and
 * for the media store to list it. One test checks that a corrupt downloads.db is moved aside and
 * the work stores are created. The other points the io.eltavan.ffmpeg property at a missing path,
 * so tags cannot be read and the item is listed under its task title.
 */
package io.eltavan.desktop

import com.sun.net.httpserver.HttpServer
import io.eltavan.download.DownloadTask
import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.player.PlayerEngines
import io.eltavan.player.createPlayer
import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.settings.AppSettings
import io.eltavan.settings.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kmpcommon.uri.fileUri
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class DownloadsTest {
    private val dataDir = Files.createTempDirectory("dl-data").toFile()
    private val folder = Files.createTempDirectory("dl-folder").toFile()

    /** Serves a tagged song on 127.0.0.1, downloads it through the built service, returns its library item. */
    private fun downloadSong(withoutFfmpeg: Boolean = false): MediaStoreItem = runBlocking {
        // ffmpeg writes the served file with title and artist tags, so the library item can be
        // checked against them.
        val song = File(dataDir, "src.mp3").also { tone(it, "Served", "Loopback") }.readBytes()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/song.mp3") { ex -> ex.sendResponseHeaders(200, song.size.toLong()); ex.responseBody.use { it.write(song) } }
        server.start()
        try {
            val store = mediaStoreInit(dataDir)
            val settings = AppStoreSettings.open(AppStore.open(dataDir, rootLogger))
            settings.put(AppSettings.downloadFolder, folder.path)
            // The property is cleared as soon as the service is built, so the test relies on
            // ffmpeg being resolved while the service is built.
            if (withoutFfmpeg) System.setProperty("io.eltavan.ffmpeg", File(dataDir, "none").path)
            val service = try {
                buildDownloadService(
                    dataDir, createPlayerCache(dataDir), store, PersistentCookieJar(File(dataDir, "c.json").toOkioPath(), FileSystem.SYSTEM),
                    Ref.ObjectRef(), null, createPlayer(PlayerEngines({ error("none") }, { error("none") })), settings,
                )
            } finally {
                System.clearProperty("io.eltavan.ffmpeg")
            }
            service.enqueue("http://127.0.0.1:${server.address.port}/song.mp3")
            val target = File(folder, "song.mp3")
            withTimeout(30.seconds) {
                // Waits for the single task to reach Done or any later state, then asserts it is
                // exactly Done, so a failed task ends the wait instead of running into the
                // timeout.
                assertEquals(DownloadTask.State.Done, service.downloads.first { it.single().state >= DownloadTask.State.Done }.single().state)
                assertContentEquals(song, target.readBytes())
                // The library picks up the file asynchronously, so this polls every 50 ms until
                // the item appears.
                while (store.item(target.path.fileUri()) == null) delay(50)
            }
            assertEquals(listOf(folder.path.fileUri()), store.childBuckets(null).map { it.uri })
            store.item(target.path.fileUri())!!
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aFinishedDownloadLandsInTheFolderAndTheLibraryWithItsTags() {
        // Garbage in downloads.db must make the service move it aside under a
        // downloads.db.corrupt- name and carry on.
        File(dataDir, "downloads.db").writeText("not a database")
        val item = downloadSong()
        assertEquals("Served" to "Loopback", item.title to item.artist)
        val files = dataDir.list()!!.toList()
        assertTrue(files.any { it.startsWith("downloads.db.corrupt-") }, "$files")
        assertTrue("download-segments.db" in files && "download-work" in files, "$files")
    }

    @Test
    fun withoutFfmpegADownloadIsListedUnderItsTaskTitle() {
        val item = downloadSong(withoutFfmpeg = true)
        assertEquals("song.mp3", item.title)
        assertNull(item.artist)
    }
}
