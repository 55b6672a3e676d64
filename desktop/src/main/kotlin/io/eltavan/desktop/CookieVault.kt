package io.eltavan.desktop

import java.io.IOException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Sink
import okio.Source
import okio.blackholeSink
import okio.buffer
import okio.cipherSink
import okio.cipherSource

/**
 * Keeps the sign-in cookie file sealed on disk.
 *
 * Every byte that reaches the backing [FileSystem] is AES-GCM ciphertext.
 *
 * * **User seal** — each write is encrypted with [userKey].
 * * **Password seal** — each write is encrypted with a key derived from a
 *   passphrase via PBKDF2; without the passphrase the cookies cannot be
 *   decrypted.
 *
 * Every file starts with a header naming its seal. [source] dispatches on the
 * type byte in that header, and the header is bound to the ciphertext as AAD.
 */
class CookieVault(
    delegate: FileSystem,
    private val userKey: SecretKey,
) : ForwardingFileSystem(delegate) {
    private val lock = Any()

    /**
     * Non-null while the user seals cookies with a password. Taken as one
     * snapshot so a seal never pairs a key with a header belonging to another.
     */
    @Volatile private var password: PasswordSeal? = null

    /** Whether writes are currently sealed with a password. */
    val isPasswordProtected: Boolean get() = password != null

    /**
     * Layout of every file: header, 12-byte IV, ciphertext, 16-byte GCM tag. A user-sealed
     * 100-byte plaintext takes 5 + 12 + 100 + 16 = 133 bytes.
     */
    override fun sink(file: Path, mustCreate: Boolean): Sink {
        // Read the volatile once, so the header and the key below come from the same seal.
        val seal = password
        val header = seal?.header ?: USER_HEADER
        // A fresh random IV per write, because reusing an IV under one GCM key breaks its
        // confidentiality.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher =
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, seal?.key ?: userKey, GCMParameterSpec(TAG_BITS, iv))
                updateAAD(header.toByteArray()) // tamper-evident header
            }
        // Header and IV go out in plaintext ahead of the cipher, so a reader can pick the key
        // before decrypting.
        val out =
            super.sink(file, mustCreate)
                .buffer()
                .write(header)
                .write(iv)
        return out.cipherSink(cipher)
    }

    override fun source(file: Path): Source = open(file) { header ->
        // Snapshot: a concurrent [unlock] swaps the seal atomically, so
        // never read the two fields of a seal separately.
        val seal = password
        // The whole header is compared, cost and salt included, so a file under another password
        // seal maps to null and is rejected.
        when (header) {
            USER_HEADER -> userKey
            seal?.header -> seal?.key
            else -> null
        }
    }

    /**
     * Each file is one GCM message whose tag closes it, so bytes cannot be added after it.
     */
    override fun appendingSink(file: Path, mustExist: Boolean): Sink = throw UnsupportedOperationException("append to an AES-GCM file")

    /**
     * Re-seals [source] under the active seal, if it differs, before moving it
     * over [target].
     */
    override fun atomicMove(source: Path, target: Path) = synchronized(lock) {
        resealLocked(source)
        super.atomicMove(source, target)
    }

    /**
     * Starts sealing writes with [seal] and re-seals an existing file at
     * [path] under it.
     */
    fun protect(path: Path, seal: PasswordSeal) = synchronized(lock) {
        // Set before resealing so that sink inside resealLocked encrypts under the new seal.
        password = seal
        if (exists(path)) resealLocked(path)
    }

    /**
     * Verifies [password] against the password-sealed file at [path] and, on a
     * match, starts sealing subsequent writes with it. Returns `false` on a
     * wrong passphrase rather than throwing, so a caller can prompt again; any
     * other failure — the file not password-sealed, not a cookie file at all —
     * is an [IOException] worth surfacing.
     *
     * AES-GCM's tag doubles as the verifier: decrypting the file tells right
     * from wrong with no separate store holding a hash of the password.
     */
    fun unlock(path: Path, password: CharArray): Boolean {
        // Reads the raw header from the delegate, since this class's source would need a key
        // first.
        val header = delegate.source(path).buffer().use { it.readHeader() }
        // Throws IOException if the header is not a password seal.
        val sealed = passwordSealOf(header, password)
        try {
            // GCM checks the tag only at the end, so the whole file must be read to verify the
            // passphrase.
            open(path) { header -> sealed.key.takeIf { header == sealed.header } }
                .buffer().use { it.readAll(blackholeSink()) }
        } catch (e: Throwable) {
            // A wrong key is a data event, not a failure: the prompt needs
            // to tell the two apart. GCM reports it as an auth-tag mismatch,
            // which may arrive wrapped, so the cause chain is searched.
            if (e.isAuthFailure()) return false
            throw e
        }
        // Adopted only after the whole file decrypted and its tag checked.
        this.password = sealed
        return true
    }

    /**
     * Wraps [file] in the cipher that matches its seal, verifying the header
     * before the returned stream is handed out.
     *
     * @param keyFor resolves the seal regime from the header: the key to decrypt
     *   a known seal, or `null` to reject an unknown one.
     */
    private fun open(file: Path, keyFor: (ByteString) -> SecretKey?): Source {
        // Closed here on failure, because the caller never receives the stream.
        val input = super.source(file).buffer()
        try {
            val header = input.readHeader()
            val key = keyFor(header) ?: throw IOException("cookie store is sealed under another key")
            // The IV always follows the header directly.
            val iv = input.readByteArray(IV_BYTES.toLong())
            val cipher =
                Cipher.getInstance(TRANSFORMATION).apply {
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
                    updateAAD(header.toByteArray()) // must match what [sink] wrote
                }
            return input.cipherSource(cipher)
        } catch (e: Throwable) {
            input.close()
            throw e
        }
    }

    /**
     * Re-encrypts the file at [target] under the active seal when its header
     * differs, via a temporary file moved over it.
     */
    private fun resealLocked(target: Path) {
        val active = password?.header ?: USER_HEADER
        // Read from the delegate so the header check needs no key.
        val onDisk = delegate.source(target).buffer().use { it.readHeader() }
        // Already under the active seal, so there is nothing to rewrite.
        if (onDisk == active) return
        val parent = requireNotNull(target.parent) { "no parent: $target" }
        // Kept in the same directory so the move over the target can be atomic, e.g.
        // "cookies.reseal" beside "cookies".
        val temp = parent / "${target.name}.reseal"
        // source picks the old key from the header, and sink encrypts under the active seal.
        sink(temp).buffer().use { out -> source(target).use { out.writeAll(it) } }
        // Goes to super to bypass this class's atomicMove, so the temp file is not checked for
        // resealing again.
        super.atomicMove(temp, target)
    }

    /** A password-derived key together with the header that announces it. */
    class PasswordSeal(
        private val iterations: Int,
        private val salt: ByteString,
        internal val key: SecretKey,
    ) {
        /** `magic · type · cost · salt` — the AEAD-bound prelude of the file. */
        val header: ByteString =
            Buffer()
                .write(MAGIC)
                .writeByte(PASSWORD_SEAL_TYPE.toInt())
                .writeInt(iterations)
                .write(salt)
                .readByteString()
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12 // the GCM-recommended nonce length
        private const val TAG_BITS = 128

        /** Four bytes that lead every sealed cookie file. */
        private val MAGIC = "YMC1".encodeUtf8()

        /**
         * The user-seal prelude.
         *
         * A bare `magic + type` — no salt, no cost: this seal has no secret to
         * derive, so there is nothing for the reader to feed a KDF.
         */
        private val USER_HEADER =
            Buffer()
                .write(MAGIC)
                .writeByte(USER_SEAL_TYPE.toInt())
                .readByteString()

        /** Source of per-write IVs and password salts. */
        private val random = SecureRandom()

        /** `true` when [path] exists and starts with a password-seal header. */
        fun isPasswordSealed(fileSystem: FileSystem, path: Path): Boolean {
            if (!fileSystem.exists(path)) return false
            // Too short a file makes request return false, giving false rather than an exception.
            return fileSystem.source(path).buffer().use { input ->
                input.request(MAGIC.size + 1L) &&
                    input.buffer.rangeEquals(0L, MAGIC) &&
                    input.buffer[MAGIC.size.toLong()] == PASSWORD_SEAL_TYPE
            }
        }

        /**
         * Seals a new cookie file under [password]. Draws a random salt, so two
         * calls with the same passphrase produce unrelated keys.
         */
        fun newPasswordSeal(password: CharArray): PasswordSeal {
            val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
            // The iteration count is stored in the header, so a later change to ITERATIONS still
            // opens older files.
            return PasswordSeal(ITERATIONS, salt.toByteString(), deriveKey(password, salt, ITERATIONS))
        }

        /**
         * Recovers the seal whose `header` is [announced], deriving its key from
         * [password]. Reading the cost and salt out of the header is what lets
         * one reader open files sealed under different parameters.
         */
        private fun passwordSealOf(announced: ByteString, password: CharArray): PasswordSeal {
            // Only called with readHeader output, which is at least five bytes long.
            if (announced[MAGIC.size] != PASSWORD_SEAL_TYPE) throw IOException("cookie store is not password-sealed")
            val params =
                Buffer().write(announced, MAGIC.size + 1, announced.size - MAGIC.size - 1)
            // Big-endian, matching writeInt in PasswordSeal.
            val iterations = params.readInt()
            // Every remaining byte is salt.
            val salt = params.readByteString()
            return PasswordSeal(iterations, salt, deriveKey(password, salt.toByteArray(), iterations))
        }

        /** PBKDF2 → raw AES key. */
        private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): SecretKey {
            val spec = PBEKeySpec(password, salt, iterations, KEY_BITS)
            try {
                val key = SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).encoded
                return SecretKeySpec(key, "AES")
            } finally {
                // Wipes the spec's own copy of the password. The caller's array is left as it is.
                spec.clearPassword()
            }
        }

        /**
         * Reads the seal prelude off this source: magic and type byte, plus
         * cost and salt for a password seal. The bytes are AAD-bound either
         * way, so one read serves both the dispatch and [open]'s check.
         *
         * An unknown type byte is rejected rather than routed to some reader.
         */
        private fun BufferedSource.readHeader(): ByteString {
            // A file shorter than five bytes ends in EOFException, which is an IOException.
            val head = readByteString(MAGIC.size + 1L)
            if (!head.startsWith(MAGIC)) throw IOException("not a sealed cookie file")
            return when (head[MAGIC.size]) {
                USER_SEAL_TYPE -> head // the prelude is the header
                PASSWORD_SEAL_TYPE ->
                    Buffer().write(head).write(readByteString(PARAM_BYTES.toLong())).readByteString()
                else -> throw IOException("unknown cookie seal ${head[MAGIC.size]}")
            }
        }

        /** Whether [this] or any of its causes was a rejected authentication tag. */
        private fun Throwable.isAuthFailure(): Boolean = generateSequence(this) { it.cause }.any { it is AEADBadTagException }

        private const val USER_SEAL_TYPE = 'U'.code.toByte()
        private const val PASSWORD_SEAL_TYPE = 'P'.code.toByte()

        /** PBKDF2's name in the JCA. */
        private const val PBKDF2 = "PBKDF2WithHmacSHA256"
        private const val SALT_BYTES = 16

        /** PBKDF2 iteration count for new password seals. */
        private const val ITERATIONS = 600_000

        /** Raw AES-256. */
        private const val KEY_BITS = 256

        private const val PARAM_BYTES = 4 /* cost */ + SALT_BYTES
    }
}
