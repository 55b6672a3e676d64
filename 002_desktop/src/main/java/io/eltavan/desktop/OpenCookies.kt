package io.eltavan.desktop

import androidx.compose.runtime.MutableState

internal suspend fun openCookies(lockedCookies: MutableState<CookieStoreOpen.Locked?>): CookieSession? {
	val dataDir = eltavanDataDir().apply { mkdirs() }
	val log = rootLogger.fork("cookies")
	return when (val open = openCookieStore(dataDir, log)) {
		is CookieStoreOpen.Ready -> open.session
		is CookieStoreOpen.Locked -> { lockedCookies.value = open; null }
	}
}
