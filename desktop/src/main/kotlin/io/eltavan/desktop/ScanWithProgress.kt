package io.eltavan.desktop

import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.ui.ScanResult

/** Library scan of the picked folder, forwarding the progress callback. */
internal suspend fun scanWithProgress(
    store: BetterMediaStore,
    onProgress: (Int) -> Unit,
): ScanResult? = scanPickedFolder(store, onProgress)
