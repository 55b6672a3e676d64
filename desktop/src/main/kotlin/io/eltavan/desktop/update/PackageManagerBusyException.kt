package io.eltavan.desktop.update

/** The system package manager's lock stayed held by another process past the wait. */
class PackageManagerBusyException(message: String) : Exception(message)
