/*
 * Keeps one app process per data directory and forwards later launches to it. claim alternates
 * between taking the file lock and handing the launch to the lock holder over a loopback socket,
 * until one of them works or a deadline passes. The owner's listener thread reads each request,
 * checks its token and command, queues it for the requests flow and replies. release stops that
 * listener, removes the port file and frees the lock, in that order. The port file carries the
 * port and token, and requests without that token are dropped.
 */
package io.eltavan.desktop

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat

import kmpcommon.log.Logger

import kotlin.concurrent.thread

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** A later launch's command and the `file:` URIs it was given. */
class InstanceRequest(val command: InstanceCommand, val fileUris: List<String>)

/** How [SingleInstance.claim] ended. */
sealed interface InstanceClaim {
    /** This process is the instance and listens for later launches. */
    class Owner(val instance: SingleInstance) : InstanceClaim

    /** The running instance took this launch's command and files. */
    data object HandedOver : InstanceClaim
}

/** Another process holds the instance lock but does not answer. Not an IOException on purpose. */
class InstanceHandoffException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The one running instance: it holds an exclusive lock on `instance.lock` in the data dir and
 * listens on a loopback port, which it writes with a random token to `instance.port`.
 * A later launch sends `token`, the command and its file URIs, one a line, ended by an empty
 * line, and waits for the reply `ok`.
 */
class SingleInstance private constructor(
    private val lockChannel: FileChannel,
    private val server: ServerSocket,
    private val portFile: Path,
    private val token: String,
    private val log: Logger,
) {
    /**
     * Unlimited, so trySend from the listener thread never fails for lack of room, and requests
     * wait here until a collector reads them.
     */
    private val queue = Channel<InstanceRequest>(Channel.UNLIMITED)

    /** What later launches sent, queued until collected. Requests with a wrong token are dropped. */
    val requests: Flow<InstanceRequest> = queue.receiveAsFlow()

    init {
        // Listening starts as soon as the object is built, before claim returns it.
        thread(isDaemon = true, name = "instance-listener") { serve() }
    }

    private fun serve() {
        // Closing the server makes accept throw, which ends this loop.
        while (!server.isClosed) {
            try {
                // Handles one connection at a time: each is read, answered and closed before the
                // next accept. The 5-second read timeout keeps a silent client from holding the
                // listener longer than that.
                server.accept().use { socket ->
                    socket.soTimeout = TIMEOUT_MS
                    val reader = socket.getInputStream().bufferedReader()
                    // Reads until the empty line or the end of the stream, since readLine returns
                    // null at the end and that ends the sequence. By the request format, lines[0]
                    // is the token, lines[1] the command and the rest are file URIs.
                    val lines = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                    val command = InstanceCommand.entries.firstOrNull { it.name == lines.getOrNull(1) }
                    // The command check comes first, so lines[0] is read only when there are at
                    // least two lines. MessageDigest.isEqual compares the token bytes without
                    // stopping at the first difference.
                    if (command == null || !MessageDigest.isEqual(lines[0].toByteArray(), token.toByteArray())) {
                        log.log(Logger.Level.WARN, "ignored a malformed or unauthenticated instance request")
                        return@use
                    }
                    // The reply is sent only after the request is queued, so a launcher that
                    // receives ok knows its request was taken.
                    queue.trySend(InstanceRequest(command, lines.drop(2)))
                    socket.getOutputStream().apply { write("$ACK\n".toByteArray()); flush() }
                }
            } catch (e: IOException) {
                // Once the server is closed this exception is the expected way out, so it is not
                // logged.
                if (!server.isClosed) log.log(Logger.Level.WARN, "instance request failed", e)
            }
        }
    }

    /** Stops taking requests; later launches then get no answer. */
    fun stopListening() = server.close()

    /** Stops listening, deletes the port file and releases the lock. */
    fun release() {
        stopListening()
        // The port file goes while the lock is still held, so a next owner's file is never deleted.
        try {
            Files.deleteIfExists(portFile)
        } finally {
            lockChannel.close()
        }
    }

    companion object {
        private const val LOCK_FILE = "instance.lock"
        private const val PORT_FILE = "instance.port"
        private const val ACK = "ok"
        private const val TIMEOUT_MS = 5_000

        /**
         * Owns the instance, or hands [command] and [files] to the owner. Throws
         * [InstanceHandoffException] when the owner does not answer within a few seconds, and
         * IOException when the lock or listener cannot be set up.
         */
        fun claim(dataDir: File, command: InstanceCommand, files: List<String>, log: Logger): InstanceClaim {
            dataDir.mkdirs()
            // TIMEOUT_MS of 5000 times 1_000_000 puts the deadline 5 s ahead in nanoseconds; with
            // 100 ms sleeps that is roughly 50 attempts.
            val deadline = System.nanoTime() + TIMEOUT_MS * 1_000_000L
            // An owner just starting (no port file yet) or just quitting (not listening) is
            // retried, as is the lock, until the deadline.
            while (true) {
                own(dataDir, log)?.let { return InstanceClaim.Owner(it) }
                // Reached only when another process holds the lock. handOver returns false for
                // states worth retrying, and throws InstanceHandoffException, which is not caught
                // here, when the owner answered wrongly or not at all.
                if (handOver(dataDir, command, files)) {
                    log.log(Logger.Level.INFO, "handed $command and ${files.size} file(s) to the running instance")
                    return InstanceClaim.HandedOver
                }
                if (System.nanoTime() > deadline) throw InstanceHandoffException("the instance holding the lock has no listener")
                Thread.sleep(100)
            }
        }

        /** Takes the lock and starts listening, or null when another process holds the lock. */
        private fun own(dataDir: File, log: Logger): SingleInstance? {
            // The lock file is created if needed and never deleted; its content does not matter,
            // only the lock on it.
            val channel = FileChannel.open(File(dataDir, LOCK_FILE).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            try {
                // Closing the channel releases the lock.
                channel.tryLock() ?: return null.also { channel.close() }
                // Port 0 lets the system pick a free port, 50 is the connection backlog, and
                // binding to the loopback address accepts only connections from this machine.
                val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
                try {
                    // 16 random bytes become a 32-character hex token.
                    val token = HexFormat.of().formatHex(ByteArray(16).also(SecureRandom()::nextBytes))
                    val portFile = File(dataDir, PORT_FILE).toPath()
                    // The file holds two lines, the port and then the token, which handOver reads
                    // back.
                    writePortFile(portFile, "${server.localPort}\n$token\n")
                    return SingleInstance(channel, server, portFile, token, log)
                } catch (e: Throwable) {
                    server.close()
                    throw e
                }
            } catch (e: Throwable) {
                channel.close()
                throw e
            }
        }

        /** Written aside and moved into place, so a reader never sees half of it. Owner-only where POSIX. */
        private fun writePortFile(file: Path, text: String) {
            val tmp = file.resolveSibling("$PORT_FILE.tmp")
            // A leftover temp file from an earlier failed write is removed first, since createFile
            // fails when the file already exists.
            Files.deleteIfExists(tmp)
            try {
                Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } catch (_: UnsupportedOperationException) {
                Files.createFile(tmp)
            }
            Files.writeString(tmp, text)
            // REPLACE_EXISTING lets a new owner overwrite a port file left by a previous one.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }

        /** Sends the request; false while the owner cannot be reached (no port file yet, refused). */
        private fun handOver(dataDir: File, command: InstanceCommand, files: List<String>): Boolean {
            val lines = try {
                Files.readAllLines(File(dataDir, PORT_FILE).toPath())
            } catch (_: NoSuchFileException) {
                // No port file yet means the owner is still starting, which claim retries.
                return false
            }
            // A missing or non-numeric port, or a missing token, is also treated as not ready.
            val port = lines.getOrNull(0)?.toIntOrNull() ?: return false
            val token = lines.getOrNull(1) ?: return false
            Socket().use { socket ->
                // Refused is retried; past that, anything short of the reply means no answer.
                val ack = try {
                    try {
                        socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT_MS)
                    } catch (_: ConnectException) {
                        // Refused means nothing is listening on that port yet, or any longer,
                        // which claim retries.
                        return false
                    }
                    socket.soTimeout = TIMEOUT_MS
                    // For command C and one file f, this sends the token, C and f on their own
                    // lines, then an empty line that ends the request for serve.
                    val request = (listOf(token, command.name) + files).joinToString("\n", postfix = "\n\n")
                    socket.getOutputStream().apply { write(request.toByteArray()); flush() }
                    socket.getInputStream().bufferedReader().readLine()
                } catch (e: IOException) {
                    throw InstanceHandoffException("the running instance did not answer", e)
                }
                // readLine yields null when the owner closes without replying, which also fails
                // this check.
                if (ack != ACK) throw InstanceHandoffException("the running instance did not acknowledge")
            }
            return true
        }
    }
}
