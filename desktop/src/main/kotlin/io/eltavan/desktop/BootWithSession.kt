package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.ui.AppGraph

/**
 * Run the boot with an already opened [session].
 */
suspend fun launchBootWithSession(
    session: CookieSession,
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
) { session }
