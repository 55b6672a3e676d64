/*
 * Builds the app's Player by handing createPlayer two factory lambdas: a local one, which makes an
 * FFmpeg-backed player drawing to the given surface, and a web one, which makes an MsePlayer. The
 * MsePlayer gets its player-js through playerJsSource, which takes the bundle reference from
 * remote config, checks the signature against the embedded public key and stores files under
 * dataDir. When a player version loads, it is reported to Sentry and recorded in runningBundles.
 * It is also saved to settings on backgroundScope, so that write does not hold up the callback.
 * This function writes ytEngine only inside the web lambda, after MsePlayer.create returns.
 */
package io.eltavan.desktop

import io.eltavan.dynamicengine.CacheStore
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.dynamicengine.JsConfigProvider
import io.eltavan.dynamicengine.SignedBundleRef
import io.eltavan.dynamicengine.playerJsSource
import io.eltavan.mse.MseVideoSurface
import io.eltavan.player.LocalPlayerContext
import io.eltavan.player.LocalVideoSurface
import io.eltavan.player.Player
import io.eltavan.player.PlayerEngines
import io.eltavan.player.YtEngine
import io.eltavan.player.createLocalPlayer
import io.eltavan.player.createPlayer
import io.eltavan.player.mse.MsePlayer
import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.remoteconfig.RunningBundles
import io.eltavan.settings.AppSettings
import io.eltavan.settings.FileSettingsStore
import io.eltavan.settings.put
import io.eltavan.telemetry.installSentryPlayerVersion
import io.eltavan.ui.AppHttpClients
import io.eltavan.ytmedia.proxy.LocalMediaProxy
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.Path.Companion.toPath

/**
 * The local decoder (FFmpeg) and the MSE web player; the web player is also
 * put into [ytEngine].
 */
internal suspend fun buildPlayer(
    surface: LocalVideoSurface,
    http: AppHttpClients,
    engineCache: CacheStore,
    cookies: PersistentCookieJar,
    settings: FileSettingsStore,
    mseSurface: MseVideoSurface?,
    engines: DynamicEngineManager?,
    mediaProxy: LocalMediaProxy?,
    dataDir: File,
    runningBundles: RunningBundles,
    backgroundScope: CoroutineScope,
    ytEngine: Ref.ObjectRef<YtEngine?>,
): Player = createPlayer(
    engines = PlayerEngines(
        local = {
            createLocalPlayer(
                LocalPlayerContext(
                    videoSurface = surface,
                    ffmpegLocator = resolveFfmpeg(),
                )
            )
        },
        web = {
            MsePlayer.create(
                httpClient = http.engine,
                ytSchemaVersion = 7,
                logger = rootLogger,
                cache = engineCache,
                cookieJar = cookies,
                settings = settings,
                mseSurface = mseSurface,
                engines = engines,
                mediaProxy = mediaProxy,
                // player-js is kept under <dataDir>/player-js.
                playerJsSource = playerJsSource(
                    httpClient = http.engine,
                    configProvider = object : JsConfigProvider {
                        // The safe-call chain returns null when remoteConfig is null, when
                        // getConfig() gives null, or when the config has no playerJs entry. No
                        // SignedBundleRef is built in any of those cases.
                        override suspend fun fetchConfig(): SignedBundleRef? =
                            remoteConfig?.getConfig()?.playerJs?.let {
                                // The arguments are positional: version, url, then signature.
                                // Swapping two of them would still compile if their types match,
                                // but it would pass the wrong value to the signature check.
                                SignedBundleRef(it.version, it.url, it.signature)
                            }
                    },
                    // The public key (SPKI, Base64) that checks the bundle signature.
                    publicKeySpki = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEv0sQkLzA9McvU4C7dB5gn4rf/sKhppk+rHnHMKK9k6NolyaP95e2QaE8OKX4gXyNBaMsVxxsmPShSKMCO7NQrA==",
                    fileSystem = okio.FileSystem.SYSTEM,
                    baseDir = java.io.File(dataDir, "player-js").absolutePath.toPath(),
                    clock = { System.currentTimeMillis() },
                    logger = rootLogger,
                    ioDispatcher = Dispatchers.IO,
                ),
                onPlayerLoadedVersion = { version ->
                    // Bind the loaded player version to Sentry so crash reports carry it.
                    installSentryPlayerVersion(version)
                    runningBundles.player = version
                    // Persist the loaded player.js version.
                    backgroundScope.launch { settings.put(AppSettings.lastLoadedPlayerJsVer, version) }
                },
            ).also { ytEngine.element = it }
        },
    ),
)
