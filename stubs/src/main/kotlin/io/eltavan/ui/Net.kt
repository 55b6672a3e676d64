/**
 * Stand-in for the networking and engine glue of the app's shared UI module io.eltavan.ui, which this
 * source release lacks: the app's OkHttp clients, the shared timeout, the SABR spec resolver hook and bundle configs.
 */
package io.eltavan.ui

import io.eltavan.dynamicengine.JsConfigProvider
import io.eltavan.dynamicengine.SignedBundleRef
import io.eltavan.player.YtEngine
import io.eltavan.remoteconfig.JsBundle
import io.eltavan.remoteconfig.RemoteConfig
import io.eltavan.remoteconfig.RemoteConfigData
import java.io.IOException
import kmpcommon.log.Logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import okhttp3.Cache
import okhttp3.OkHttpClient
import okio.Path

val APP_HTTP_TIMEOUT: Duration = 30.seconds

/** The app's HTTP clients: [engine] and [image] keep an HTTP cache under [cachePath]; [nativeIo] has no call timeout (long media reads). */
class AppHttpClients(cachePath: Path, log: Logger) {
    private val base = OkHttpClient.Builder()
        .callTimeout(APP_HTTP_TIMEOUT.toJavaDuration())
        .addInterceptor { chain ->
            try {
                chain.proceed(chain.request())
            } catch (e: IOException) {
                log.log(Logger.Level.DEBUG, "${chain.request().method} ${chain.request().url.host} failed: $e")
                throw e
            }
        }
        .build()
    val engine: OkHttpClient = base.newBuilder().cache(Cache((cachePath / "engine").toFile(), 32L shl 20)).build()
    val image: OkHttpClient = base.newBuilder().cache(Cache((cachePath / "image").toFile(), 64L shl 20)).build()
    val nativeIo: OkHttpClient = base.newBuilder().callTimeout(java.time.Duration.ZERO).build()
}

/** Resolves SABR specs through the web player's engine, which [resolverFunction] prepares and returns. */
class YtEngineSabrSpecResolver(val resolverFunction: suspend () -> YtEngine) {
    /** The engine, ready; throws when it cannot be had. */
    suspend fun resolve(): YtEngine = resolverFunction()
}

/** The signed bundle that [pick] reads from the current remote config. */
fun bundleConfig(remoteConfig: RemoteConfig, pick: (RemoteConfigData) -> JsBundle?): JsConfigProvider =
    JsConfigProvider { remoteConfig.getConfig()?.let(pick)?.let { SignedBundleRef(it.version, it.url, it.signature) } }
