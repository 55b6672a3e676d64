package io.eltavan.desktop

/** Shared no-op action. */
private val NoOpAction: () -> Unit = {}
