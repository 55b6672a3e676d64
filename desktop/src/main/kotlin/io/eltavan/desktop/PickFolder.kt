package io.eltavan.desktop

import io.eltavan.mediastore.BetterMediaStore

/** Let the user pick a folder and register it with the [BetterMediaStore]. */
internal suspend fun pickFolder(store: BetterMediaStore): String? =
    pickAndRegisterFolder(store)
