package io.eltavan.desktop

// Force the log store to write its pending entries.
internal suspend fun flushLogs() {
    // Awaited, so callers resume only after the store's flush returns.
    logStore.flush()
}
