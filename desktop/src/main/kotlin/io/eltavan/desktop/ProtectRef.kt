package io.eltavan.desktop

/** Bound reference to [CookieSession.protect] as a one-argument suspend function. */
internal fun protectRef(session: CookieSession): suspend (CharArray) -> Unit =
    session::protect
