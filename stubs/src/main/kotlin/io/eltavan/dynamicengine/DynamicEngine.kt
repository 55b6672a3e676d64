/**
 * Stand-in for the app's module io.eltavan.dynamicengine, which this source release lacks: the
 * manager of the signed JavaScript engine bundles (the YouTube engine). The engine and its servers
 * are not in this build: the manager keeps its session (cookie jar) and loads the bundled source;
 * bundle signatures are checked for real.
 */
package io.eltavan.dynamicengine

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.mediastore.exec
import io.eltavan.remoteconfig.RunningBundles
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kmpcommon.log.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okio.FileSystem
import okio.Path

/** A signed bundle named by the remote config. */
data class SignedBundleRef(val version: Int, val url: String, val signature: String)

fun interface JsConfigProvider {
    suspend fun fetchConfig(): SignedBundleRef?
}

/** The engine's key-value cache, in SQLite. */
class CacheStore(driver: SqlDriver) {
    init {
        driver.exec("CREATE TABLE IF NOT EXISTS cache(key TEXT PRIMARY KEY, value BLOB NOT NULL, stored_at INTEGER NOT NULL)")
    }
}

/** The engine cache at `dir/engine-cache.db`. */
fun desktopEngineCacheStore(dir: File, log: Logger): CacheStore {
    dir.mkdirs()
    log.fork("engine-cache").log(Logger.Level.DEBUG, "opening $dir")
    return CacheStore(JdbcSqliteDriver("jdbc:sqlite:${File(dir, "engine-cache.db").absolutePath}"))
}

/** Where engine source comes from: the signed remote bundle named by [config], else the [external] (bundled) source. */
class DefaultJsSourceProvider(
    private val baseHttpClient: OkHttpClient,
    private val config: JsConfigProvider,
    private val jsKeyPrefix: String,
    private val nativeKeyPrefix: String,
    private val appVerCode: Long,
    private val external: suspend () -> String,
    private val fs: FileSystem,
    private val baseDir: Path,
    private val nowMillis: () -> Long,
    private val log: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /** The engine source: the bundled one (fetching remote bundles is the engine host's part). */
    suspend fun load(): String = withContext(ioDispatcher) { external() }
}

class DynamicEngineManager(
    private val httpClient: OkHttpClient,
    private val nativeIo: OkHttpClient,
    private val jsSourceLoader: DefaultJsSourceProvider,
    private val localStore: CacheStore,
    internal val cookieJar: CookieJar,
    private val pipedApiHostProvider: () -> List<String>,
    private val ytTextCodec: StateFlow<String?>,
    private val runningBundles: RunningBundles,
    private val scope: CoroutineScope,
    private val log: Logger,
) {
    /** Loads the engine source; running it is the engine host's part, which this build does not have. */
    fun start() {
        scope.launch {
            val log = log.fork("engine")
            runCatching { jsSourceLoader.load() }
                .onSuccess { log.log(Logger.Level.INFO, "engine source loaded (${it.length} chars); no engine host in this build") }
                .onFailure { log.log(Logger.Level.WARN, "engine source not loaded", it) }
        }
    }
}

/**
 * Checks an ECDSA P-256 / SHA-256 [signature] (base64, DER) of "platform|version|sha256" against
 * [publicKey] (base64 X.509 SubjectPublicKeyInfo). False for a bad key or signature.
 */
fun verifyBundleSignature(publicKey: String, platform: String, version: Int, sha256: String, signature: String): Boolean =
    runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update("$platform|$version|$sha256".toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(signature.trim()))
        }
    }.getOrDefault(false)

/** The player bundle (player JS) source that the web player loads. */
class PlayerJsSource internal constructor(val configProvider: JsConfigProvider, val publicKeySpki: String, val baseDir: Path)

@Suppress("UNUSED_PARAMETER")
fun playerJsSource(
    httpClient: OkHttpClient,
    configProvider: JsConfigProvider,
    publicKeySpki: String,
    fileSystem: FileSystem,
    baseDir: Path,
    clock: () -> Long,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
): PlayerJsSource = PlayerJsSource(configProvider, publicKeySpki, baseDir)
