package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.ui.AppGraph

/**
 * Run the boot with a cookie session opened from the data directory. A locked
 * store is handed to [lockedCookies] and boot continues without a session.
 */
suspend fun launchBoot(
    appStore: AppStore,
    lockedCookies: MutableState<CookieStoreOpen.Locked?>,
    settings: AppStoreSettings,
    mediaProblem: NativeLoadProblem?,
    mediaFailure: LinkageError?,
    instance: SingleInstance?,
    graph: MutableState<AppGraph?>,
    bootError: MutableState<String?>,
    bootProblem: MutableState<NativeLoadProblem?>,
) = boot(
    settings, mediaProblem, mediaFailure, instance,
    graph, bootError, bootProblem,
) {
    val dataDir = eltavanDataDir()
    // The mkdirs result is not checked; an existing directory is fine.
    dataDir.mkdirs()
    val cookiesLog = rootLogger.fork("cookies")
    // A locked store goes to lockedCookies and the block yields null, so boot continues without a
    // cookie session instead of failing.
    when (val opened = openCookieStore(appStore, dataDir, cookiesLog)) {
        is CookieStoreOpen.Locked -> { lockedCookies.value = opened; null }
        is CookieStoreOpen.Ready -> opened.session
    }
}
