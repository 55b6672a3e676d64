package io.eltavan.desktop

import io.eltavan.settings.FileSettingsStore
import io.eltavan.ui.downloadLocationFolder

/** Folder new desktop downloads are written into. */
suspend fun downloadFolderPath(settings: FileSettingsStore): String =
    downloadLocationFolder(settings)!!
