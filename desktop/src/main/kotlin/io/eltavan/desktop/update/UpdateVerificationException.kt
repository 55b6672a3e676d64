package io.eltavan.desktop.update

/** An offered update whose signature does not verify against the pinned key. */
class UpdateVerificationException(message: String) : Exception(message)
