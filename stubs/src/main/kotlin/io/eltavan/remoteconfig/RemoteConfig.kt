/**
 * Stand-in for the app's module io.eltavan.remoteconfig, which this source release lacks: the
 * remote config kept in a JSON file and refreshed through an [ApiService], usage stats, a
 * persistent cookie jar and a resumable download.
 */
package io.eltavan.remoteconfig

import java.util.concurrent.atomic.AtomicBoolean
import kmpcommon.log.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.FileSystem
import okio.Path
import okio.buffer

/** A signed JS bundle the app may load. */
data class JsBundle(val version: Int, val url: String, val signature: String)

data class Features(val downloadPageUrl: String = "")

/** A published desktop build; [release] names one build (version and content). */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String? = null,
    val changelogUrl: String? = null,
    val installInApp: Boolean = false,
    val downloadPage: String? = null,
    val url: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val signature: String = "",
) {
    val release: String get() = "$versionCode-$sha256"
}

data class RemoteConfigData(
    val refreshIntervalMillis: Long = 6 * 3600_000L,
    val features: Features = Features(),
    val appUpdate: AppUpdate? = null,
    val engineJs: JsBundle? = null,
    val playerJs: JsBundle? = null,
    val ytTextCodec: String? = null,
    /** Share of errors sent to crash reporting, 0..1. */
    val errorSampleRate: Double = 1.0,
    /** How many recent log lines go with an error report; 0 sends none. */
    val errorLogLines: Int = 200,
    val sentryTags: Map<String, String> = emptyMap(),
) {
    companion object {
        /** Reads the config JSON; absent fields keep their defaults. */
        fun parse(text: String): RemoteConfigData {
            val j = Json.parse(text) as? Map<*, *> ?: throw IllegalArgumentException("config is not an object")
            fun bundle(key: String) = j.obj(key)?.let { JsBundle(it.num("version")!!.toInt(), it.str("url")!!, it.str("signature")!!) }
            val d = RemoteConfigData()
            return RemoteConfigData(
                refreshIntervalMillis = j.num("refreshIntervalMillis")?.toLong()?.coerceAtLeast(60_000) ?: d.refreshIntervalMillis,
                features = Features(j.obj("features").str("downloadPageUrl") ?: ""),
                appUpdate = j.obj("appUpdate")?.let { u ->
                    AppUpdate(
                        versionCode = u.num("versionCode")!!.toInt(),
                        versionName = u.str("versionName")!!,
                        notes = u.str("notes"),
                        changelogUrl = u.str("changelogUrl"),
                        installInApp = u.bool("installInApp") ?: false,
                        downloadPage = u.str("downloadPage"),
                        url = u.str("url") ?: "",
                        sha256 = u.str("sha256") ?: "",
                        size = u.num("size")?.toLong() ?: 0,
                        signature = u.str("signature") ?: "",
                    )
                },
                engineJs = bundle("engineJs"),
                playerJs = bundle("playerJs"),
                ytTextCodec = j.str("ytTextCodec"),
                errorSampleRate = j.num("errorSampleRate")?.toDouble() ?: d.errorSampleRate,
                errorLogLines = j.num("errorLogLines")?.toInt() ?: d.errorLogLines,
                sentryTags = j.obj("sentryTags")?.entries?.associate { it.key.toString() to it.value.toString() } ?: emptyMap(),
            )
        }
    }
}

/** The bundle versions this process runs, reported to the API. */
class RunningBundles(engineJs: Int, playerJs: Int) {
    @Volatile var engine: Int = engineJs
    @Volatile var player: Int = playerJs
}

/** The app's API. */
interface ApiService {
    /** The remote config JSON for this device. */
    suspend fun fetchConfig(): String

    /** Sends usage events (JSON objects). */
    suspend fun sendStats(events: List<String>)
}

class HttpApiService(
    private val context: OkHttpClient,
    private val os: String,
    private val osVer: String,
    private val appVer: Int,
    private val appVerName: String,
    private val deviceId: String,
    private val baseUrl: String,
    private val nowMillis: () -> Long,
    private val deviceType: String,
    private val runningBundles: RunningBundles,
) : ApiService {
    private fun request(path: String) = Request.Builder()
        .url("${baseUrl.trimEnd('/')}/$path")
        .header("X-Os", os).header("X-Os-Version", osVer).header("X-Device-Type", deviceType)
        .header("X-App-Version", appVer.toString()).header("X-App-Version-Name", appVerName)
        .header("X-Device-Id", deviceId).header("X-Time", nowMillis().toString())
        .header("X-Engine-Js", runningBundles.engine.toString()).header("X-Player-Js", runningBundles.player.toString())

    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        context.newCall(request).execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code} from ${request.url.encodedPath}")
            r.body?.string().orEmpty()
        }
    }

    override suspend fun fetchConfig(): String = call(request("config").build())

    override suspend fun sendStats(events: List<String>) {
        call(request("stats").post(events.joinToString(",", "[", "]").toRequestBody("application/json".toMediaType())).build())
    }
}

/** The remote config, cached in [remoteConfigFile]; a failed fetch keeps the cached one. */
class RemoteConfig(
    private val api: ApiService?,
    private val remoteConfigFile: Path,
    private val fs: FileSystem,
    scope: CoroutineScope,
    private val nowMillis: () -> Long,
    private val log: Logger,
) {
    private val mutex = Mutex()
    @Volatile private var fetchedAt = 0L
    @Volatile private var known = false
    private val _config = MutableStateFlow(readCache() ?: RemoteConfigData())
    val config: StateFlow<RemoteConfigData> = _config.asStateFlow()
    val appUpdate: StateFlow<AppUpdate?> = config.map { it.appUpdate }.stateIn(scope, SharingStarted.Eagerly, config.value.appUpdate)
    val ytTextCodec: StateFlow<String?> = config.map { it.ytTextCodec }.stateIn(scope, SharingStarted.Eagerly, config.value.ytTextCodec)
    /** Selects the engine bundle of a config. */
    val engineJs: (RemoteConfigData) -> JsBundle? = { it.engineJs }
    /** Selects the player bundle of a config. */
    val playerJs: (RemoteConfigData) -> JsBundle? = { it.playerJs }

    private fun readCache(): RemoteConfigData? = try {
        if (!fs.exists(remoteConfigFile)) null else RemoteConfigData.parse(fs.read(remoteConfigFile) { readUtf8() }).also {
            fetchedAt = fs.metadata(remoteConfigFile).lastModifiedAtMillis ?: 0L
            known = true
        }
    } catch (e: Exception) {
        log.log(Logger.Level.WARN, "cached remote config unreadable", e)
        null
    }

    fun getRefreshIntervalMillis(): Long = config.value.refreshIntervalMillis

    /** Refreshes when the cached config is older than the refresh interval. */
    suspend fun checkUpdate() {
        if (nowMillis() - fetchedAt >= getRefreshIntervalMillis()) refreshNow()
    }

    /** Fetches the config now; false when there is no API or the fetch failed. */
    suspend fun refreshNow(): Boolean {
        val api = api ?: return false
        return mutex.withLock {
            try {
                val text = api.fetchConfig()
                val data = RemoteConfigData.parse(text)
                withContext(Dispatchers.IO) {
                    val tmp = remoteConfigFile.parent!! / "${remoteConfigFile.name}.tmp"
                    fs.write(tmp) { writeUtf8(text) }
                    fs.atomicMove(tmp, remoteConfigFile)
                }
                fetchedAt = nowMillis()
                known = true
                _config.value = data
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.log(Logger.Level.WARN, "remote config fetch failed, keeping the cached one", e)
                false
            }
        }
    }

    /** The cached or fetched config, or null when there is none. */
    suspend fun getConfig(): RemoteConfigData? {
        if (!known) refreshNow()
        return if (known) config.value else null
    }
}

/** Usage events, queued in [queueFile] while the [gate] is open and sent through [api]. */
class StatUsage(
    private val api: ApiService?,
    private val gate: () -> Boolean,
    private val queueFile: Path,
    private val fs: FileSystem,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long,
    private val log: Logger,
) {
    private val mutex = Mutex()
    private val started = AtomicBoolean(false)

    /** Records one app start (once per process). */
    fun onAppStart() {
        if (started.getAndSet(true) || !gate()) return
        scope.launch(Dispatchers.IO) {
            mutex.withLock {
                try {
                    fs.appendingSink(queueFile).buffer().use {
                        it.writeUtf8(Json.write(mapOf("event" to "app_start", "time" to nowMillis())) + "\n")
                    }
                    send()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.log(Logger.Level.WARN, "usage stats not sent", e)
                }
            }
        }
    }

    private suspend fun send() {
        val api = api ?: return
        val events = fs.read(queueFile) { readUtf8() }.lines().filter { it.isNotBlank() }
        if (events.isEmpty()) return
        api.sendStats(events)
        fs.delete(queueFile)
    }
}
