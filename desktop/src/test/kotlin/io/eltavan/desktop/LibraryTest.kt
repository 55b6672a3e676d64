/*
 * Holds a shared helper that has ffmpeg write one second of sine tone with title and artist tags.
 * It also holds tests for folder scanning, local deletion, download-folder probing and revealing a
 * file. The scan test runs rescanKnownRoots twice on a real folder, so added, removed and
 * unreadable files are all counted. The reveal test puts logging dbus-send and xdg-open scripts
 * first on PATH.
 */
package io.eltavan.desktop

import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.ui.FolderWriteProblem
import io.eltavan.ui.ScanResult
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.menu_reveal_explorer
import io.eltavan.ui.resources.menu_reveal_file_manager
import io.eltavan.ui.resources.menu_reveal_finder
import java.io.File
import java.nio.file.Files
import kmpcommon.uri.Uri
import kmpcommon.uri.fileUri
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Makes a tagged audio file with ffmpeg. */
internal fun tone(file: File, title: String, artist: String) {
    // The lavfi sine source needs no input file; -y overwrites an existing file and -v error
    // limits output to errors.
    val p = ProcessBuilder(
        checkNotNull(resolveFfmpeg()), "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1",
        "-metadata", "title=$title", "-metadata", "artist=$artist", file.path,
    ).inheritIO().start()
    // A non-zero exit fails the calling test at once, before any scan can see a missing file.
    assertEquals(0, p.waitFor())
}

class LibraryTest {
    private fun tempDir(): File = Files.createTempDirectory("lib").toFile()

    @Test
    fun scanReadsTagsAndRescanFollowsTheFolder() = runBlocking {
        val store = mediaStoreInit(tempDir())
        // With no folder known and none given, the scan reports NoFolders.
        assertEquals(ScanResult.NoFolders, rescanKnownRoots(store, null) {})

        val music = tempDir()
        tone(File(music, "a.mp3"), "Alpha", "Band")
        tone(File(music, "b.mp3"), "Beta", "Band")
        File(music, "broken.mp3").writeText("not audio")
        var seen = 0
        val root = music.path.fileUri().toString()
        // Three files are seen and two are read, while broken.mp3 is counted in the last field and
        // logged instead of stored. The callback receives the running count of files seen.
        assertEquals(ScanResult.Done(3, 2, 0, 0, 1), rescanKnownRoots(store, root) { seen = it })
        assertEquals(3, seen)
        assertEquals(listOf("Alpha" to "Band", "Beta" to "Band"), store.search("").map { it.title to it.artist })
        assertTrue(logStore.lines().any { "scan error at" in it && "broken.mp3" in it })

        tone(File(music, "c.mp3"), "Gamma", "Other")
        File(music, "a.mp3").delete()
        // Passing null rescans the root remembered from the first scan: c.mp3 is new and a.mp3 is
        // gone, so the second and fourth counts each read 1.
        assertEquals(ScanResult.Done(3, 1, 0, 1, 1), rescanKnownRoots(store, null) {})
        assertEquals(listOf("Beta", "Gamma"), store.search("").map { it.title })
    }

    @Test
    fun scanWithoutFfmpegReportsTheMissingExtractor() = runBlocking {
        val store = mediaStoreInit(tempDir())
        System.setProperty("io.eltavan.ffmpeg", File(tempDir(), "none").path)
        try {
            assertEquals(ScanResult.ExtractorMissing, rescanKnownRoots(store, tempDir().path.fileUri().toString()) {})
        } finally {
            System.clearProperty("io.eltavan.ffmpeg")
        }
    }

    @Test
    fun deleteRemovesOnlyLocalFiles(): Unit = runBlocking {
        val file = File(tempDir(), "x y.mp3").apply { writeText("x") }
        // The space in the name checks that the file URI is turned back into the right path.
        deleteLocalItemOnIo(MediaStoreItem(file.path.fileUri(), "x"))
        assertFalse(file.exists())
        // Deleting a file that is already gone does not throw.
        deleteLocalItemOnIo(MediaStoreItem(file.path.fileUri(), "x"))
        assertFailsWith<IllegalStateException> { deleteLocalItemOnIo(MediaStoreItem(Uri.parse("https://127.0.0.1/x.mp3"), "x")) }
    }

    @Test
    fun probeTellsWhetherDownloadsFit() = runBlocking {
        val dir = tempDir()
        // A writable folder yields null, and the probe leaves nothing behind in it.
        assertNull(probeDownloadFolder(dir))
        assertEquals(emptyList(), dir.list()!!.toList())
        assertEquals(FolderWriteProblem.Missing, probeDownloadFolder(File(dir, "gone")))
        // A plain file where a folder is expected also counts as Missing.
        assertEquals(FolderWriteProblem.Missing, probeDownloadFolder(File(dir, "f").apply { writeText("") }))
    }

    @Test
    fun revealTakesTheFileManagersReplyAsSuccess() {
        // dbus-send and xdg-open in target/test-bin, first on the tests' PATH, log their calls;
        // dbus-send answers after a moment, as the real one does once the file manager replies.
        val bin = File(System.getenv("MUSICX8_DATA_DIR")).resolveSibling("test-bin").apply { mkdirs() }
        val calls = File(bin, "calls.log").apply { delete() }
        for ((name, reply) in listOf("dbus-send" to "sleep 0.3; echo 'method return sender=:1.1'", "xdg-open" to "")) {
            File(bin, name).apply { writeText("#!/bin/sh\necho $name \"\$@\" >> '$calls'\n$reply\n"); setExecutable(true) }
        }
        val file = File(tempDir(), "a b.mp3").apply { writeText("") }
        revealInFileManager(file.path)
        // Waits past dbus-send's 0.3 s delay. Only dbus-send may appear in the log, because its
        // reply counts as success and xdg-open is not run.
        Thread.sleep(500)
        val lines = calls.readLines()
        assertEquals(listOf("dbus-send"), lines.map { it.substringBefore(' ') })
        assertTrue("array:string:file://${file.toURI().rawPath}" in lines.single())
    }

    @Test
    fun revealLabelNamesThePlatformFileManager() {
        val os = System.getProperty("os.name")
        try {
            // os.name is switched for each label and restored in finally, since
            // fileManagerRevealLabel reads it when called.
            val labels = listOf("Mac OS X", "Windows 11", "Linux").map { System.setProperty("os.name", it); fileManagerRevealLabel() }
            assertEquals(listOf(Res.string.menu_reveal_finder, Res.string.menu_reveal_explorer, Res.string.menu_reveal_file_manager), labels)
        } finally {
            System.setProperty("os.name", os)
        }
    }
}
