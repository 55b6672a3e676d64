package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.settings.FileSettingsStore
import io.eltavan.ui.AppGraph

// Runs boot() for a signed-in [session], publishing the graph or the boot error into the given states.
internal suspend fun bootWithSession(
    session: CookieSession,
    settings: FileSettingsStore,
    graphState: MutableState<AppGraph?>,
    bootErrorState: MutableState<String?>,
) = boot(settings, graphState, bootErrorState, bootSession(session))
