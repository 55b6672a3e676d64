package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.settings.FileSettingsStore
import io.eltavan.ui.AppGraph

internal suspend fun startBoot(
	settings: FileSettingsStore,
	graph: MutableState<AppGraph?>,
	bootError: MutableState<String?>,
	lockedCookies: MutableState<CookieStoreOpen.Locked?>,
) {
	// The cookie store opens only when boot invokes this lambda, not before.
	boot(settings, graph, bootError) { openCookies(lockedCookies) }
}
