/*
 * Gets the 32-byte key that encrypts the cookie file, creating it on first use and returning the
 * same key on later calls. The OS decides which store holds it. On Linux an existing key file is
 * read first, then the Secret Service is tried, and a new key file is written only when that
 * fails.
 */
package io.eltavan.desktop

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import kmpcommon.log.Logger

/**
 * 256-bit AES key for the cookie file. macOS Keychain; a DPAPI-wrapped file
 * on Windows; on Linux the Secret Service, falling back to a 0600 file when
 * it is unavailable.
 */
fun userScopeCookieKey(dataDir: File, log: Logger?): SecretKey {
    val secret = when (desktopOsKey()) {
        "macos" -> MacKeychain.getOrCreateSecret("io.eltavan.desktop", "cookie-key", 32)
        "windows" -> WindowsDpapi.getOrCreateSecret(File(dataDir, "cookie-key.dpapi"), 32)
        else -> linuxSecret(dataDir, log)
    }
    // The 32 bytes make this an AES-256 key.
    return SecretKeySpec(secret, "AES")
}

private fun linuxSecret(dataDir: File, log: Logger?): ByteArray {
    val fallback = File(dataDir, "cookie-key.bin")
    // An existing key file wins over the Secret Service. Once written, the key stays the same even
    // if the service appears later.
    if (fallback.exists()) return fallback.readBytes()
    // Any failure leads to the key file, including secret-tool not being installed, which makes
    // runTool throw IOException.
    try {
        return LinuxSecretService.getOrCreateSecret("io.eltavan.desktop", "cookie-key", 32)
    } catch (t: Throwable) {
        log?.log(Logger.Level.WARN, "no Secret Service, cookie key falls back to a key file", t)
    }
    val secret = randomSecret(32)
    return try {
        // CREATE_NEW fails if another process wrote the file first. Reading theirs keeps both on
        // one key.
        Files.write(fallback.toPath(), secret, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            .also { Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rw-------")) }
        secret
    } catch (e: FileAlreadyExistsException) {
        fallback.readBytes()
    }
}
