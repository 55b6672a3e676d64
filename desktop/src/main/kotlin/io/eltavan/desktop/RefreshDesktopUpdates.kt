package io.eltavan.desktop

/**
 * Refresh the remote config. Returns whether the refresh succeeded;
 * without a remote config there is nothing to refresh.
 */
suspend fun refreshDesktopUpdates(): Boolean =
    remoteConfig?.refreshNow() ?: false
