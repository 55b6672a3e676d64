/*
 * Collects requests from the single-instance handle and applies each one to this running instance.
 * File URIs go to IncomingFiles first, then the command shows the window, drives the player or
 * starts the quit path.
 */
package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

import io.eltavan.ui.AppGraph

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as the request flow keeps emitting. Once quittingState is true, each later
 * request is skipped.
 */
internal suspend fun listenInstanceRequests(
    instance: SingleInstance?,
    quittingState: MutableState<Boolean>,
    graphState: MutableState<AppGraph?>,
    miniOpenState: MutableState<Boolean>,
    frame: DesktopFrame,
    quitScope: CoroutineScope,
    windowVisibleState: MutableState<Boolean>,
    application: ApplicationScope,
) {
    // Without a single-instance handle, this returns at once.
    instance?.requests?.collect { req ->
        if (quittingState.value) return@collect
        // Files are passed on before the command runs, whatever the command is.
        IncomingFiles.open(req.fileUris)
        when (req.command) {
            // tryEmit never suspends. If showWindowRequests can't take the value without
            // suspending, the show request is dropped.
            InstanceCommand.Show -> showWindowRequests.tryEmit(Unit)
            // While the graph is still null, the toggle is silently lost.
            InstanceCommand.TogglePlay ->
                graphState.value?.player?.togglePlay()
            InstanceCommand.Stop -> {
                // Closing the mini-player here matches watchQueue, which also sets it to false
                // once the queue drains.
                miniOpenState.value = false
                graphState.value?.player?.clearQueue()
            }
            InstanceCommand.Quit ->
                quitApp(frame, quitScope, quittingState, instance, windowVisibleState, graphState, application)
        }
    }
}
