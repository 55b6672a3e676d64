package io.eltavan.desktop

import io.eltavan.ui.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * After the last resize we wait a short quiet period, then drop the flag.
 */
internal suspend fun settleWindowResize(g: AppGraph?, resizePulse: MutableSharedFlow<Unit>) {
    if (g == null) return
    resizePulse.collectLatest {
        // collectLatest cancels this wait on every new pulse, so the flag drops 300 ms after the
        // last resize.
        delay(300)
        g.windowResizing.value = false
    }
}
