/**
 * Stand-in for the app's module io.eltavan.settings, which this source release lacks: typed
 * setting keys kept as strings in a store whose subclass persists them.
 */
package io.eltavan.settings

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingKey<T>(
    val name: String,
    val default: T,
    val decode: (String) -> T?,
    val encode: (T) -> String = { it.toString() },
)

object AppSettings {
    private fun string(name: String, default: String = "") = SettingKey(name, default, { it })
    private fun bool(name: String, default: Boolean) = SettingKey(name, default, String::toBooleanStrictOrNull)
    private fun int(name: String, default: Int) = SettingKey(name, default, String::toIntOrNull)

    val theme = string("theme", "system")
    val themeAccent = string("themeAccent")
    val language = string("language")
    val crashReports = bool("crashReports", false)
    val stats = bool("stats", false)
    val lastLoadedEngineJsVer = int("lastLoadedEngineJsVer", 0)
    val lastLoadedPlayerJsVer = int("lastLoadedPlayerJsVer", 0)
    val pipedApiHosts = string("pipedApiHosts")
    val autoDownloadUpdates = bool("autoDownloadUpdates", true)
    val updateAutoDownloadFailed = string("updateAutoDownloadFailed")
    /** Folder for downloads; blank means the default folder. */
    val downloadFolder = string("downloadFolder")
    internal val deviceId = string("anonymousDeviceId")
}

/** Keeps every setting as a string; a subclass persists the changes. */
abstract class StringBackedSettingsStore {
    private val raw = ConcurrentHashMap<String, String>()
    private val flows = ConcurrentHashMap<String, MutableStateFlow<Any?>>()

    /** Takes the stored values, before anyone reads the store. */
    fun load(map: Map<String, String>) {
        raw.putAll(map)
        flows.clear()
    }

    protected abstract suspend fun persist(key: String, value: String)

    protected abstract suspend fun erase(key: String)

    private fun <T> valueOf(key: SettingKey<T>): T = raw[key.name]?.let(key.decode) ?: key.default

    @Suppress("UNCHECKED_CAST")
    internal fun <T> state(key: SettingKey<T>): MutableStateFlow<T> =
        flows.computeIfAbsent(key.name) { MutableStateFlow(valueOf(key)) } as MutableStateFlow<T>

    /** Stores [value]; the default value erases the key. */
    internal suspend fun <T> write(key: SettingKey<T>, value: T) {
        if (value == key.default) {
            raw.remove(key.name)
            erase(key.name)
        } else {
            val text = key.encode(value)
            raw[key.name] = text
            persist(key.name, text)
        }
        state(key).value = value
    }
}

typealias FileSettingsStore = StringBackedSettingsStore

fun <T> StringBackedSettingsStore.flow(key: SettingKey<T>): StateFlow<T> = state(key)

suspend fun <T> StringBackedSettingsStore.put(key: SettingKey<T>, value: T) = write(key, value)

/** A random id made on first use and kept in the settings. */
suspend fun anonymousDeviceId(settings: StringBackedSettingsStore): String =
    settings.flow(AppSettings.deviceId).value.ifBlank {
        UUID.randomUUID().toString().also { settings.put(AppSettings.deviceId, it) }
    }
