package io.eltavan.desktop

import io.eltavan.remoteconfig.AppUpdate

/**
 * Fetch the app-update config. Without a remote config or its data
 * there is no update to offer.
 */
suspend fun fetchDesktopAppUpdate(): AppUpdate? = remoteConfig?.getConfig()?.appUpdate
