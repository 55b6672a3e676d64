package io.eltavan.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.eltavan.ui.AppGraph
import java.util.concurrent.CancellationException
import kmpcommon.log.Logger

/**
 * Must be set before boot runs, or the fork call throws UninitializedPropertyAccessException.
 */
private lateinit var rootLogger: Logger

/** Centered status column shown while the app boots. */
@Composable
private fun Booting(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

private fun readAlwaysOnTop(alwaysOnTop: MutableState<Boolean>): Boolean = alwaysOnTop.value

private fun writeAlwaysOnTop(
    alwaysOnTop: MutableState<Boolean>,
    value: Boolean,
) {
    alwaysOnTop.value = value
}

/**
 * Boots the app: opens the session, then builds the graph — or reports why it can't.
 *
 * A media link failure ([mediaProblem], [mediaFailure]) does not stop the boot; it is only reported
 * once the graph has been built.
 *
 * @param mediaProblem a classified media link failure, or `null` if media linked cleanly.
 * @param mediaFailure the error behind [mediaProblem], if any.
 * @param open opens the session; a `null` result ends the boot without building the graph.
 */
suspend fun boot(
    settings: AppStoreSettings,
    mediaProblem: NativeLoadProblem?,
    mediaFailure: LinkageError?,
    instance: SingleInstance,
    graph: MutableState<AppGraph?>,
    bootError: MutableState<String?>,
    bootProblem: MutableState<NativeLoadProblem?>,
    open: suspend () -> CookieSession?,
) {
    val log = rootLogger.fork("boot")
    try {
        // A null session ends the boot quietly: graph, bootError and bootProblem stay unchanged
        // and no media problem is reported.
        val session = open() ?: return

        graph.value = buildGraph(settings, session, mediaProblem, beforeRelaunch = { stopInstanceListening(instance) })
    } catch (c: CancellationException) {
        // Cancellation is rethrown before the Throwable catch so a cancelled boot is not shown or
        // reported as a boot error.
        throw c
    } catch (t: Throwable) {
        // A recognised native-load problem gets its own screen and is reported; anything else is a
        // plain boot error.
        val problem = classifyNativeLoadFailure(t, NativeComponent.Engine, windowsPolicyMessages(log))
        if (problem != null) {
            bootProblem.value = problem
            reportNativeLoadProblem(problem, NativeComponent.Engine, t, settings, 36, log)
        } else {
            log.captureError(t)
            // Falls back to toString() because some throwables carry no message.
            bootError.value = t.message ?: t.toString()
        }
        // Returning here means a failed boot never reports the media problem as well.
        return
    }
    // The graph is built even when media can't link; the media problem is reported afterwards.
    if (mediaProblem != null && mediaFailure != null) {
        // Reported only when both the classified problem and its error are present; a problem
        // without its error is not reported.
        reportNativeLoadProblem(mediaProblem, NativeComponent.Media, mediaFailure, settings, 36, log)
    }
}

/** Whether the shortcuts help is open. */
private fun readShortcutsHelpOpen(shortcutsHelpOpen: MutableState<Boolean>): Boolean = shortcutsHelpOpen.value

private fun writeShortcutsHelpOpen(
    shortcutsHelpOpen: MutableState<Boolean>,
    value: Boolean,
) {
    shortcutsHelpOpen.value = value
}

private fun readThemePref(themePref: State<String>): String = themePref.value

private fun readAccentPref(accentPref: State<String>): String = accentPref.value
