/*
 * Tests the single-instance handoff. The first launch claims ownership through instance.lock and
 * listens on a loopback port, which it records with a token in instance.port. Later launches send
 * their command and file URIs there. launchMain runs the real main in a child JVM on the test
 * classpath, with MUSICX8_DATA_DIR set to the temp directory. send writes the same request format
 * directly. Other tests cover what the owner does with each command and how opened files reach the
 * player queue.
 */
package io.eltavan.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import io.eltavan.player.QueueItem
import io.eltavan.ui.GlobalShortcutActions
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kmpcommon.uri.Uri
import kmpcommon.uri.fileUri
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SingleInstanceTest {
    @Test
    fun laterLaunchHandsItsCommandAndFilesToTheOwner() = runBlocking {
        val dir = tempDir()
        val owner = claimOwner(dir)
        val song = File(dir, "a b.mp3").apply { writeText("x") }
        launchMain(dir, "--toggle-play", song.path, File(dir, "missing.mp3").path)
        // The owner exposes requests as a flow, and first waits for the later launch's single
        // request.
        val req = withTimeout(5_000) { owner.requests.first() }
        assertEquals(InstanceCommand.TogglePlay, req.command)
        // Only the existing file is passed on, as a file URI; the missing path is dropped.
        assertEquals(listOf(fileUri(song.path).toString()), req.fileUris)
        owner.release()
    }

    @Test
    fun unansweringOwnerEndsTheLaunchAndAnIoFailureIsLeftToMain() {
        val dir = tempDir()
        // stopListening keeps the lock but stops answering, so a later launch gives up with "did
        // not answer" and still exits with 0.
        val owner = claimOwner(dir).apply { stopListening() }
        assertContains(launchMain(dir), "did not answer")
        owner.release()
        // A directory where the lock file belongs makes claim throw IOException instead of
        // returning a claim.
        val broken = tempDir().also { File(it, "instance.lock").mkdir() }
        assertFailsWith<IOException> { SingleInstance.claim(broken, InstanceCommand.Show, emptyList(), rootLogger) }
    }

    @Test
    fun flagsNameTheCommandsAndOnlyShowOpensAWindowInANewProcess() {
        val flags = listOf(emptyList(), listOf("--toggle-play"), listOf("x", "--stop"), listOf("--quit"))
        // The flag lists map to InstanceCommand.entries in order: no flag gives the first entry,
        // and a flag after another argument still counts.
        assertEquals(InstanceCommand.entries, flags.map { InstanceCommand.of(it) })
        // No owner: this launch owns the instance, yet a command ends it without the app.
        launchMain(tempDir(), "--stop")
    }

    @Test
    fun ownerRunsEachRequestAfterPassingItsFilesOn() = runBlocking {
        val dir = tempDir()
        val owner = claimOwner(dir)
        val graph = testGraph()
        val player = graph.player.apply { setQueue(listOf(QueueItem(Uri.parse("file:///x.mp3"), "x", durationMs = 60_000))) }
        val quitting = mutableStateOf(false)
        val mini = mutableStateOf(true)
        val visible = mutableStateOf(true)
        val frame = DesktopFrame(WindowState(), DpSize(480.dp, 860.dp), WindowPosition(0.dp, 0.dp))
        val app = object : ApplicationScope { override fun exitApplication() {} }
        // The quit teardown after hiding needs a display, so its scope is already over.
        val quitScope = CoroutineScope(Job().apply { cancel() })
        val job = launch(Dispatchers.Default) {
            // Runs on Dispatchers.Default, so the listener keeps going while runBlocking's thread
            // sends the requests.
            listenInstanceRequests(owner, quitting, mutableStateOf(graph), mini, frame, quitScope, visible, app)
        }
        withTimeout(5_000) {
            send(dir, InstanceCommand.TogglePlay)
            // The TogglePlay request is seen to act once the player's playWhenReady turns false.
            player.status.first { !it.playWhenReady }
            send(dir, InstanceCommand.Stop, "file:///y.mp3")
            // The request's URI reaches IncomingFiles, and Stop then empties the queue and clears
            // the mini flag.
            assertEquals(listOf("file:///y.mp3"), IncomingFiles.uris.first())
            player.queue.first { it.items.isEmpty() }
            assertFalse(mini.value)
            // Started undispatched so it subscribes to showWindowRequests before the Show request
            // can emit.
            val shown = async(start = CoroutineStart.UNDISPATCHED) { showWindowRequests.first() }
            send(dir, InstanceCommand.Show)
            shown.await()
            send(dir, InstanceCommand.Quit)
            // Quit marks quitting first, then hides the window.
            while (visible.value) delay(10)
            assertTrue(quitting.value)
        }
        job.cancel()
        owner.release()
    }

    @Test
    fun queuedFilesPlayWithTheirTagsAndAFailureShowsE60067() = runBlocking {
        val dir = tempDir()
        val tone = File(dir, "tone.mp3")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=5",
            "-metadata", "title=Tone", "-metadata", "artist=Gen", tone.path,
        ).inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
        // The file is queued in IncomingFiles before openFiles starts collecting.
        IncomingFiles.open(listOf(fileUri(tone.path).toString()))
        val graph = testGraph()
        withTimeout(20_000) {
            // Collects two window-show requests while openFiles handles both opened files.
            val shown = async(start = CoroutineStart.UNDISPATCHED) { showWindowRequests.take(2).toList() }
            val job = launch(Dispatchers.Default) { openFiles(mutableStateOf(graph)) }
            val item = graph.player.queue.first { it.items.isNotEmpty() }.currentItem!!
            assertEquals(listOf("Tone", "Gen"), listOf(item.title, item.subtitle))
            // The duration is read from the file, allowing 100 ms either way around the 5 s tone.
            assertTrue(item.durationMs in 4_900..5_100, "${item.durationMs}")
            IncomingFiles.open(listOf(fileUri(File(dir, "bad.mp3").apply { writeText("no") }.path).toString()))
            // A file that is not audio produces a message containing the code E60067.
            assertContains(GlobalShortcutActions.messages.first(), "E60067")
            shown.await()
            job.cancel()
        }
    }

    private fun tempDir() = Files.createTempDirectory("h7").toFile()

    private fun claimOwner(dir: File) =
        (SingleInstance.claim(dir, InstanceCommand.Show, emptyList(), rootLogger) as InstanceClaim.Owner).instance

    /** Runs the app's main in a headless JVM on [dir]; it must end by itself. Returns its output. */
    private fun launchMain(dir: File, vararg args: String): String {
        val out = File(dir, "launch.out")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "io.eltavan.desktop.MainKt", *args)
            .redirectErrorStream(true).redirectOutput(out).apply { environment()["MUSICX8_DATA_DIR"] = dir.path }.start()
        // Waits up to 30 s; destroyForcibly then ends a hung child, and a failed assertion shows
        // the child's output.
        val ended = p.waitFor(30, TimeUnit.SECONDS)
        p.destroyForcibly()
        assertTrue(ended && p.exitValue() == 0, out.readText())
        return out.readText()
    }

    /** A later launch's request as the port file tells, as [SingleInstance] reads it. */
    private fun send(dir: File, command: InstanceCommand, vararg uris: String) {
        // instance.port holds the port on its first line and the token on its second.
        val (port, token) = File(dir, "instance.port").readLines()
        Socket(InetAddress.getLoopbackAddress(), port.toInt()).use { s ->
            s.getOutputStream().write((listOf(token, command.name) + uris).joinToString("\n", postfix = "\n\n").toByteArray())
            // The owner answers ok once it has accepted the request.
            assertEquals("ok", s.getInputStream().bufferedReader().readLine())
        }
    }
}
