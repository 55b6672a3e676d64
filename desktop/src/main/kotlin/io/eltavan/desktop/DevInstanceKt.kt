@file:JvmName("DevInstanceKt")

package io.eltavan.desktop

/**
 * 32-bit FNV-1a of the UTF-8 bytes of [text], as eight lowercase hex digits.
 */
fun fnv1a32Hex(text: String): String {
    var hash = 0x811c9dc5u
    // The mask stops sign extension, so byte -1 mixes in as 0xff rather than 0xffffffff.
    text.encodeToByteArray().forEach { byte ->
        hash = (hash xor (byte.toUInt() and 0xffu)) * 0x01000193u
    }
    // The hash is converted to Int for the formatter, and %x prints a negative Int as its 32-bit
    // two's complement.
    return "%08x".format(hash.toInt())
}
