/*
 * Drives UpdateService end to end against a local HttpServer that serves a fixed 100,000-byte
 * payload at /app, honours "bytes=N-" ranges and answers 404 on any other path. Offers are signed
 * with an EC P-256 key whose public half is pinned in the service, so tests can forge offers with
 * a second key. A FakeInstaller records what it is handed. The autoDownload callback signals on
 * followed each time the service consults it, which lets a test know the decision point has passed
 * before checking the recorded Range headers. Callers wait on the service's state flow rather than
 * sleeping, with a 10 s ceiling.
 */
package io.eltavan.desktop.update

import com.sun.net.httpserver.HttpServer
import io.eltavan.remoteconfig.AppUpdate
import io.eltavan.ui.AppUpdateStatus
import io.eltavan.ui.UpdateDownload
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.update_blocked_not_deb
import io.eltavan.ui.resources.update_blocked_not_installed
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.HexFormat
import java.util.concurrent.CopyOnWriteArrayList
import kmpcommon.log.Logger
import kmphttp.KmpHttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.compose.resources.StringResource

class UpdateServiceTest {
    private fun keyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val keys = keyPair()
    /**
     * A deterministic payload, so its SHA-256 computed once on the next line matches every
     * download.
     */
    private val bytes = ByteArray(100_000) { (it * 31 % 251).toByte() }
    private val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    /**
     * Records the Range header of every /app request, with null for a full request. An empty list
     * therefore means no download was attempted.
     */
    private val ranges = CopyOnWriteArrayList<String?>()
    /**
     * Binds to port 0 so the OS picks a free port. update() builds its URL from
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            if (ex.requestURI.path == "/app") ranges += ex.requestHeaders.getFirst("Range")
            if (ex.requestURI.path != "/app") ex.sendResponseHeaders(404, -1)
            else if (from != null) {
                ex.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                ex.sendResponseHeaders(206, (bytes.size - from).toLong())
                ex.responseBody.write(bytes, from, bytes.size - from)
            } else {
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            ex.close()
        }
        start()
    }
    private val dir = Files.createTempDirectory("h13").toFile()
    /**
     * A SupervisorJob keeps one failing download or install coroutine from cancelling the others
     * launched by services in the same test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val followed = Channel<Unit>(Channel.UNLIMITED)
    @Volatile private var failedHash = ""

    @AfterTest
    fun close() {
        scope.cancel()
        server.stop(0)
        dir.deleteRecursively()
    }

    private class FakeInstaller(val blocked: StringResource? = null, val answer: () -> Boolean = { true }) : Installer {
        val calls = Channel<Pair<File, AppUpdate>>(Channel.UNLIMITED)
        override val extension = "deb"
        override val blockedReason get() = blocked
        override suspend fun install(file: File, update: AppUpdate, beforeRelaunch: () -> Unit): Boolean {
            calls.send(file to update)
            return answer()
        }
    }

    private fun update(version: Int = 37, path: String = "/app", size: Long = bytes.size.toLong(), sha: String = hash, key: PrivateKey = keys.private) =
        AppUpdate(
            version, "1.$version", installInApp = true, url = "http://127.0.0.1:${server.address.port}$path", sha256 = sha, size = size,
            signature = Base64.getEncoder().encodeToString(
                Signature.getInstance("SHA256withECDSA").run { initSign(key); update("app-linux-x64|$version|$sha".toByteArray()); sign() },
            ),
        )

    private fun service(
        installer: Installer = FakeInstaller(), auto: Boolean = false, pin: ByteArray = keys.public.encoded,
        feed: Flow<AppUpdate?> = emptyFlow(), logger: Logger? = null,
    ) = UpdateService(
        KmpHttpClient.create {}, Base64.getEncoder().encodeToString(pin), 36, "linux-x64", dir, installer, scope, feed, logger,
        autoDownload = { followed.trySend(Unit); auto },
        autoDownloadFailed = { failedHash },
        rememberAutoDownloadFailed = { failedHash = it },
    )

    private fun <T> wait(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }
    private fun UpdateService.await(p: (UpdateState) -> Boolean) = wait { state.first(p) }
    /**
     * Waits until the service has asked whether to auto-download, then allows 300 ms for any
     * request to reach the server before asserting there was none.
     */
    private fun noRequestAfterFollow() = wait { followed.receive(); delay(300); assertTrue(ranges.isEmpty()) }

    @Test
    fun anEmptyPinOffersNothing() {
        val s = service(pin = ByteArray(0))
        s.accept(update())
        assertFalse(s.isEnabled || s.hasOffer)
        assertEquals(UpdateState.Idle, s.state.value)
    }

    @Test
    fun offersOnlyNewerAndAnUnmatchedSignatureUntrustedReportedOnce() {
        val errors = CopyOnWriteArrayList<Throwable>()
        val logger = object : Logger {
            override fun log(level: Logger.Level, message: String, error: Throwable?) { error?.let(errors::add) }
            override fun fork(name: String) = this
            override fun fork(name: String, fields: Map<String, String>) = this
        }
        val s = service(logger = logger)
        val dock = DesktopAppUpdates(s, scope, { null }, { "site" }, {})
        // Version 36 equals the current version, so it is not offered.
        s.accept(update(36))
        assertFalse(s.hasOffer)
        val forged = update(38, key = keyPair().private)
        // The forged offer is accepted twice, with a valid 37 in between. The service ends in
        // Failed with trusted = false, and logs the verification error only once.
        s.accept(forged); s.accept(update(37)); s.accept(forged)
        assertEquals(UpdateState.Failed("E91001", forged, trusted = false), s.await { it is UpdateState.Failed })
        assertEquals(1, errors.count { it is UpdateVerificationException })
        val shown = wait { dock.status.first { it is AppUpdateStatus.Offered } } as AppUpdateStatus.Offered
        // The dock turns an untrusted failure into an offer without in-app install, which links to
        // the download page and shows the error code.
        assertEquals(Triple(false, "site", UpdateDownload.Failed("E91001")), Triple(shown.installInApp, shown.downloadPage, shown.download))
    }

    @Test
    fun downloadsAutomaticallyOnlyWhenAllowed() {
        service(auto = false).accept(update())
        noRequestAfterFollow()
        // Auto-download is allowed, but the installer reports a blocked reason, so nothing is
        // fetched.
        service(auto = true, installer = FakeInstaller(blocked = Res.string.update_blocked_not_deb)).accept(update())
        noRequestAfterFollow()
        val s = service(auto = true, feed = flowOf(update()))
        assertTrue(s.await { it is UpdateState.Ready } is UpdateState.Ready)
        // The single null entry means the feed's offer was fetched in one full request, with no
        // Range header.
        assertEquals(listOf<String?>(null), ranges)
    }

    @Test
    fun aFailedAutomaticDownloadIsRememberedAndOfferedPlainly() {
        // A hash the payload can never match, so the automatic download fails verification after
        // fetching.
        val corrupt = update(sha = "0".repeat(64))
        val s = service(auto = true)
        s.accept(corrupt)
        wait { followed.receive(); while (failedHash.isEmpty()) delay(20) }
        assertEquals(corrupt.sha256, failedHash)
        // After the failure the service falls back to offering the update for a manual download.
        assertEquals(UpdateState.Available(corrupt), s.await { it !is UpdateState.Downloading })
        ranges.clear()
        // A new service reads the remembered hash through autoDownloadFailed and skips the
        // automatic download of the same update.
        service(auto = true).accept(corrupt)
        noRequestAfterFollow()
    }

    @Test
    fun aManualDownloadResumesAndChecksSizeAndHash() {
        val s = service()
        val u = update()
        // Seeds the partial file with the first 1,000 bytes, so the download must resume with
        // "bytes=1000-" rather than start over.
        s.partFile(u).apply { parentFile.mkdirs(); writeBytes(bytes.copyOf(1000)) }
        s.accept(u); wait { followed.receive() }; s.download()
        val ready = s.await { it is UpdateState.Ready } as UpdateState.Ready
        assertEquals(listOf<String?>("bytes=1000-"), ranges)
        assertTrue(bytes.contentEquals(ready.installer.readBytes()))
        // A declared size one byte larger than served gives E91002, and the 404 path gives E91003.
        // Versions 38 and 39 are used so that each offer is newer than the last one accepted.
        for ((bad, code) in listOf(update(38, size = bytes.size + 1L) to "E91002", update(39, path = "/gone") to "E91003")) {
            s.accept(bad); wait { followed.receive() }; s.download()
            assertEquals(UpdateState.Failed(code, bad), s.await { (it as? UpdateState.Failed)?.failed == bad })
        }
    }

    @Test
    fun installHandsTheFileOverOnceAndExitsOnlyWhenTheInstallerSays() {
        var answer = false
        val installer = FakeInstaller { answer }
        val s = service(installer, auto = true)
        val u = update()
        s.accept(u)
        val file = (s.await { it is UpdateState.Ready } as UpdateState.Ready).installer
        // The first install goes through DesktopAppUpdates while answer is false. The installer
        // declines, and the state returns to Ready.
        DesktopAppUpdates(s, scope, { null }, { "" }, {}).installAndRestart()
        assertEquals(file to u, wait { installer.calls.receive() })
        s.await { it is UpdateState.Ready }
        answer = true
        // Now the installer agrees, and install returns true. A second call while Installing
        // returns false without calling the installer again, as the two tryReceive checks show.
        assertTrue(wait { s.install {} })
        assertFalse(wait { s.install {} })
        assertEquals(UpdateState.Installing(u), s.await { it is UpdateState.Installing })
        assertEquals(file to u, installer.calls.tryReceive().getOrNull())
        assertTrue(installer.calls.tryReceive().isFailure)
        // The verified installer stays on disk, so a new service seeds it Ready without fetching.
        val failing = service(FakeInstaller { error("setup failed") })
        failing.accept(u)
        failing.await { it is UpdateState.Ready }
        assertFalse(wait { failing.install {} })
        // An exception from the installer turns into E91004 and a false return, instead of
        // propagating.
        assertEquals(UpdateState.Failed("E91004", u), failing.await { it is UpdateState.Failed })
    }

    @Test
    fun pruneDownloadsDropsInstallersForThisVersionAndOlder() {
        dir.mkdirs()
        // With the current version at 36, files for 35 and 36 are removed, whether complete or
        // partial. Only the newer 37 installer is kept.
        listOf("EltaVan-35.deb", "EltaVan-36-ab12.deb.part", "EltaVan-37.deb").forEach { File(dir, it).writeText("x") }
        service().pruneDownloads()
        assertEquals(listOf("EltaVan-37.deb"), dir.list()!!.toList())
    }

    @Test
    fun debInstallerIsBlockedOutsideAnInstalledDeb() {
        // With no install path the deb installer is blocked as not installed. A path inside a home
        // directory is blocked as not a deb install.
        assertEquals(Res.string.update_blocked_not_installed, LinuxDebInstaller(null).blockedReason)
        assertEquals(Res.string.update_blocked_not_deb, LinuxDebInstaller(File("/home/u/EltaVan/bin/EltaVan")).blockedReason)
    }
}
