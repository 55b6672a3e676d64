/*
 * Tests how boot reports native library load failures, how link errors are classified, and what
 * the debug-log and feedback actions hand to Sentry. Sentry is initialised per call with a no-op
 * transport. Its before-send hooks record each event's or feedback's attachments and then drop it,
 * so nothing is sent.
 */
package io.eltavan.desktop

import androidx.compose.runtime.mutableStateOf
import io.eltavan.ui.FeedbackDraft
import io.sentry.Attachment
import io.sentry.Sentry
import io.sentry.transport.NoOpTransport
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.GZIPInputStream
import kmpcommon.log.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class NativeLoadAndFeedbackTest {
    private val tmp = Files.createTempDirectory("h14").toFile()

    // Sentry with every event and feedback caught before sending (the transport is a no-op too).
    private fun sent(block: suspend () -> Unit): List<List<Attachment>> {
        val out = mutableListOf<List<Attachment>>()
        Sentry.init { o ->
            o.dsn = "http://k@127.0.0.1/1"
            o.setTransportFactory { _, _ -> NoOpTransport.getInstance() }
            o.setBeforeSend { _, hint -> out += hint.attachments.toList(); null }
            o.setBeforeSendFeedback { _, hint -> out += hint.attachments.toList(); null }
        }
        try { runBlocking { block() } } finally { Sentry.close() }
        return out
    }

    @Test
    fun bootShowsAnEngineLoadFailureAsAProblemReportedOnceAndOtherErrorsAsBootErrors() = runBlocking {
        val settings = AppStoreSettings.open(AppStore.open(File(tmp, "data"), rootLogger))
        val problem = mutableStateOf<NativeLoadProblem?>(null)
        val error = mutableStateOf<String?>(null)
        val lib = tmp.name // told apart from earlier runs' lines in logs.db
        // The same engine failure happens twice but must log its native-load line only once.
        repeat(2) {
            boot(settings, null, null, null, mutableStateOf(null), error, problem) {
                // The link error is only the cause of the thrown exception, so it is found through
                // the cause chain.
                throw IllegalStateException("engine", UnsatisfiedLinkError("no $lib in java.library.path"))
            }
        }
        assertEquals(NativeComponent.Engine to NativeLoadProblem.Kind.Missing, problem.value!!.component to problem.value!!.kind)
        assertNull(error.value)
        assertEquals(1, logStore.lines().count { "native-load{component=Engine,version=36}" in it && lib in it })

        problem.value = null
        // An ordinary IOException becomes error text, not a native load problem.
        boot(settings, null, null, null, mutableStateOf(null), error, problem) { throw IOException("disk gone") }
        assertEquals("disk gone", error.value)
        assertNull(problem.value)
    }

    @Test
    fun classifiesPolicyBlocksMissingFilesAndOtherLinkFailures() {
        val policy = windowsPolicyMessages(rootLogger)
        fun kind(e: Throwable) = classifyNativeLoadFailure(e, NativeComponent.Media, policy)?.kind
        // Windows names the file, then the system message.
        val blocked = UnsatisfiedLinkError("C:\\app\\mse.dll: This program is blocked by group policy. For more information, contact your system administrator")
        // Wrapped in a RuntimeException, the policy block is still recognised through its cause.
        assertEquals(NativeLoadProblem.Kind.BlockedByPolicy, kind(RuntimeException(blocked)))
        assertEquals(NativeLoadProblem.Kind.Missing, kind(UnsatisfiedLinkError("Can't load library: /opt/app/libmse.so")))
        // A missing dependency of the library also counts as Missing, and a wrong ELF class counts
        // as Unloadable; an error that is not a link failure gives null.
        assertEquals(NativeLoadProblem.Kind.Missing, kind(UnsatisfiedLinkError("/opt/app/libmse.so: libva.so.2: cannot open shared object file")))
        assertEquals(NativeLoadProblem.Kind.Unloadable, kind(UnsatisfiedLinkError("/opt/app/libmse.so: wrong ELF class: ELFCLASS32")))
        assertNull(kind(IOException("no such file")))
    }

    @Test
    fun debugLogSendsTheGzippedLogAndStillSendsWhenTheExportFails() {
        val tmpdir = System.getProperty("java.io.tmpdir")
        // The export writes into java.io.tmpdir, so pointing that at the test's directory lets the
        // second case block the write.
        System.setProperty("java.io.tmpdir", tmp.path)
        try {
            rootLogger.log(Logger.Level.INFO, "h14 debug-log marker")
            val sentOk = sent { pushDebugAction()("Debug log", "linux") }.single().single()
            assertEquals("eltavan-log.txt.gz" to "application/gzip", sentOk.filename to sentOk.contentType)
            val text = GZIPInputStream(File(sentOk.pathname).inputStream()).reader().readText()
            assert("h14 debug-log marker" in text)

            // A directory with the export's file name makes the write fail, and the report is
            // still sent, without an attachment.
            File(tmp, "eltavan-log.txt.gz").apply { delete(); mkdir() } // the export cannot write here
            assertEquals(listOf(emptyList()), sent { pushDebugAction()("Debug log", "linux") })
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir)
        }
    }

    @Test
    fun feedbackAttachesTheFlushedLogAndPickedFilesUpTo10MiB() {
        val small = File(tmp, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // setLength makes sparse files of exactly 10 MiB and of one byte more without writing any
        // content.
        val edge = File(tmp, "edge.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(10L shl 20) } }
        val big = File(tmp, "big.mov").apply { RandomAccessFile(this, "rw").use { it.setLength((10L shl 20) + 1) } }
        val files = listOf(small, edge, big).toFeedbackFiles()
        // Files up to 10 MiB are read into bytes, while the larger one keeps only its size and has
        // no bytes.
        assertEquals(listOf(3, 10 shl 20, null), files.map { it.bytes?.size })
        assertEquals((10L shl 20) + 1, files[2].size)

        rootLogger.log(Logger.Level.INFO, "h14 feedback marker")
        val attached = sent { openFeedbackAction()(FeedbackDraft("it stutters", "Ann", "a@example.org", files)) }.single()
        // The flushed log comes first, as eltavan.log, followed by the files that have bytes;
        // big.mov is left out.
        assertEquals(listOf("eltavan.log", "shot.png", "edge.bin"), attached.map { it.filename })
        assert("h14 feedback marker" in File(attached[0].pathname).readText())
        assertEquals(listOf<Byte>(1, 2, 3), attached[1].bytes!!.toList())
    }
}
