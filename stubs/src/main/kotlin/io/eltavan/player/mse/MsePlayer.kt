/**
 * Stand-in for the app's module io.eltavan.player.mse, which this source release lacks: the web
 * (YouTube) player on the native MSE host. The host is not in this build; the player keeps its setup.
 */
package io.eltavan.player.mse

import io.eltavan.dynamicengine.CacheStore
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.dynamicengine.PlayerJsSource
import io.eltavan.mse.MseVideoSurface
import io.eltavan.player.YtEngine
import io.eltavan.settings.StringBackedSettingsStore
import io.eltavan.ytmedia.proxy.LocalMediaProxy
import kmpcommon.log.Logger
import okhttp3.CookieJar
import okhttp3.OkHttpClient

class MsePlayer private constructor(val mseSurface: MseVideoSurface?) : YtEngine {
    @Volatile var viewport: Pair<Int, Int>? = null
        private set

    fun setViewport(width: Int, height: Int) {
        viewport = width to height
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun create(
            httpClient: OkHttpClient,
            ytSchemaVersion: Int,
            logger: Logger,
            cache: CacheStore,
            cookieJar: CookieJar,
            settings: StringBackedSettingsStore,
            mseSurface: MseVideoSurface?,
            engines: DynamicEngineManager?,
            mediaProxy: LocalMediaProxy?,
            playerJsSource: PlayerJsSource,
            onPlayerLoadedVersion: (Int) -> Unit,
        ): MsePlayer {
            logger.fork("mse-player").log(Logger.Level.INFO, "no native MSE host in this build: web playback is not rendered")
            return MsePlayer(mseSurface)
        }
    }
}
