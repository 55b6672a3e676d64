/*
 * Streams a file through a DigestInputStream into a discarding sink, so only the running SHA-256
 * is held in memory, then hex-encodes the digest.
 */
package io.eltavan.desktop.update

import java.io.File
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.HexFormat

/** The SHA-256 of [file]'s bytes, as lower-case hex. */
internal fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(file.inputStream(), digest).use { it.transferTo(OutputStream.nullOutputStream()) }
    return HexFormat.of().formatHex(digest.digest())
}
