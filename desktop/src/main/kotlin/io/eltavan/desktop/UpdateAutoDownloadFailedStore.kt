package io.eltavan.desktop

import io.eltavan.settings.AppSettings
import io.eltavan.settings.FileSettingsStore
import io.eltavan.settings.put

/**
 * Persists the SHA-256 of the update whose auto-download failed.
 */
suspend fun saveUpdateAutoDownloadFailed(settings: FileSettingsStore, failedTag: String) {
    // Only one tag is held under this key, so each call replaces the previous one.
    settings.put(AppSettings.updateAutoDownloadFailed, failedTag)
}
