package io.eltavan.desktop

import io.eltavan.settings.StringBackedSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The settings port over [AppStore]: each put and erase hops to the IO dispatcher.
 */
class AppStoreSettings private constructor(private val store: AppStore) : StringBackedSettingsStore() {
    /**
     * AppStore writes block on the caller's thread, so each write moves to the IO dispatcher.
     */
    override suspend fun persist(
        key: String,
        value: String,
    ) = withContext(Dispatchers.IO) { store.putSetting(key, value) }

    override suspend fun erase(key: String) = withContext(Dispatchers.IO) { store.removeSetting(key) }

    companion object {
        /** Loads the stored settings off the main thread. */
        suspend fun open(store: AppStore): AppStoreSettings =
            withContext(Dispatchers.IO) {
                // Stored values are loaded before the store is returned, so no reader sees
                // defaults in place of saved settings.
                AppStoreSettings(store).apply { load(store.settings()) }
            }
    }
}
