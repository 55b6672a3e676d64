package io.eltavan.desktop

import java.io.IOException

/**
 * A data-dir database file that exists but is not a readable database (E92002), surfaced as an
 * [IOException].
 */
internal class CorruptDatabaseException(
    name: String,
    cause: Throwable,
) : IOException("E92002 $name is not a readable database", cause)
