package io.eltavan.desktop

import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Windows DPAPI wrapper for the cookie-encryption key.
 *
 * Calls `Crypt32!CryptProtectData` and `Crypt32!CryptUnprotectData` directly through JNA
 * `Function.invokeInt`. The data is protected with `CRYPTPROTECT_UI_FORBIDDEN` so no
 * prompt is shown, and `CRYPTPROTECT_LOCAL_MACHINE` is not set, so the blob is bound to
 * the current user account.
 *
 * Windows API signature:
 * ```
 * BOOL CryptProtectData(DATA_BLOB* pDataIn, LPCWSTR szDataDescr,
 *                       DATA_BLOB* pOptionalEntropy, PVOID pvReserved,
 *                       CRYPTPROTECT_PROMPTSTRUCT* pPromptStruct,
 *                       DWORD dwFlags, DATA_BLOB* pDataOut);
 * ```
 * The `DATA_BLOB*` arguments are passed as [Structure]s, the unused pointers as `null`
 * and `dwFlags` as an `Int`.
 */
internal object WindowsDpapi {

    /**
     * Returns the persistent secret. On first call, generates `size` random bytes and
     * writes a DPAPI blob to [blobFile]; on subsequent calls, decrypts the blob and
     * returns the same bytes.
     *
     * @param blobFile Where to persist / read the DPAPI-wrapped secret. Parent
     *                 directory must exist; the file itself is created if missing.
     * @param size Random secret length (bytes).
     */
    fun getOrCreateSecret(blobFile: File, size: Int): ByteArray {
        // An existing blob is always decrypted, never regenerated; a decryption failure throws
        // IOException and keeps the old file.
        if (blobFile.exists()) {
            return transform("CryptUnprotectData", blobFile.readBytes())
        }
        val plaintext = randomSecret(size)
        val encrypted = transform("CryptProtectData", plaintext)
        // Writing to a sibling .tmp and then doing an atomic rename means blobFile is either
        // absent or complete, never half-written. If the file system cannot rename atomically,
        // Files.move throws.
        val tmp = File(blobFile.parentFile, blobFile.name + ".tmp")
        tmp.writeBytes(encrypted)
        Files.move(tmp.toPath(), blobFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
        return plaintext
    }

    /**
     * The persistent secret kept as a DPAPI blob in [store] under `cookie-key.dpapi`, the name
     * the legacy blob file is imported under; made on first call.
     */
    fun getOrCreateSecret(store: AppStore, size: Int): ByteArray {
        store.secret(BLOB_NAME)?.let { return transform("CryptUnprotectData", it) }
        // secretOrPut keeps a blob a racing first caller stored, so both end on one secret.
        val blob = store.secretOrPut(BLOB_NAME, transform("CryptProtectData", randomSecret(size)))
        return transform("CryptUnprotectData", blob)
    }

    private const val BLOB_NAME = "cookie-key.dpapi"

    // Fixed app-specific entropy passed to both CryptProtectData and CryptUnprotectData.
    private val entropy: ByteArray = "io.eltavan.desktop/cookie-key".toByteArray(Charsets.UTF_8)

    /**
     * functionName must be CryptProtectData or CryptUnprotectData. Both take the same seven
     * arguments, so one call shape serves both directions.
     */
    private fun transform(functionName: String, input: ByteArray): ByteArray {
        val inBlob = DataBlob.of(input)
        val entropyBlob = DataBlob.of(entropy)
        val outBlob = DataBlob()
        
        val function = crypt32.getFunction(functionName)
        
        val ok = function.invokeInt(
            arrayOf<Any?>(
                inBlob,             // pDataIn
                null,               // szDataDescr / ppszDataDescr (null pointer)
                entropyBlob,        // pOptionalEntropy
                null,               // pvReserved
                null,               // pPromptStruct
                1,                  // dwFlags = CRYPTPROTECT_UI_FORBIDDEN
                outBlob,            // pDataOut
            )
        )
        // A zero BOOL means failure; the Win32 error code is added to the exception text.
        if (ok == 0) {
            val err = kernel32.getFunction("GetLastError").invokeInt(arrayOf<Any?>())
            throw IOException("$functionName failed: Win32 error $err")
        }
        // read() copies the cbData and pbData values written by DPAPI into the Kotlin fields.
        outBlob.read()
        val outPtr = requireNotNull(outBlob.pbData) { "$functionName returned no data" }
        try {
            // The bytes are copied into a JVM array before LocalFree, so the returned array never
            // points at freed memory.
            return outPtr.getByteArray(0, outBlob.cbData)
        } finally {
            // The output buffer is allocated by DPAPI and must be released with LocalFree.
            kernel32.getFunction("LocalFree").invokePointer(arrayOf(outPtr))
        }
    }

    // DPAPI DATA_BLOB; the field order is given by getFieldOrder.
    class DataBlob : Structure() {
        @JvmField var cbData: Int = 0
        @JvmField var pbData: Pointer? = null
        override fun getFieldOrder() = listOf("cbData", "pbData")

        companion object {
            fun of(bytes: ByteArray): DataBlob = DataBlob().apply {
                cbData = bytes.size
                // JNA rejects a zero-byte Memory, so empty input still allocates 1 byte, while
                // cbData stays 0.
                pbData = Memory(bytes.size.toLong().coerceAtLeast(1))
                (pbData as Memory).write(0, bytes, 0, bytes.size)
                // write() pushes the Kotlin fields into native memory before the struct is passed
                // to DPAPI.
                write()
            }
        }
    }

    /**
     * The libraries load lazily on the first transform call, not when the object is initialised.
     */
    private val crypt32 by lazy { NativeLibrary.getInstance("Crypt32") }
    private val kernel32 by lazy { NativeLibrary.getInstance("Kernel32") }
}
