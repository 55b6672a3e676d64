package io.eltavan.desktop

import io.eltavan.dynamicengine.CacheStore
import io.eltavan.dynamicengine.DefaultJsSourceProvider
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.remoteconfig.RunningBundles
import io.eltavan.settings.AppSettings
import io.eltavan.settings.FileSettingsStore
import io.eltavan.settings.put
import io.eltavan.telemetry.installSentryEngineVersion
import io.eltavan.ui.AppHttpClients
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the dynamic engine manager that loads the signed engine bundle.
 */
internal fun buildDynamicEngineManager(
    http: AppHttpClients,
    engineSource: DefaultJsSourceProvider,
    engineCache: CacheStore,
    cookies: PersistentCookieJar,
    settings: FileSettingsStore,
    runningBundles: RunningBundles,
    backgroundScope: CoroutineScope,
) = DynamicEngineManager(
    client = http.engine,
    preheat = 7,
    logger = rootLogger,
    signedJSProvider = engineSource,
    cacheStore = engineCache,
    cookieJar = cookies,
    settings = settings,
    proxyYtRequests = false,
    onEngineVersionActivated = { version ->
        // Keep the running engine version available for Sentry/issue reports.
        installSentryEngineVersion(version)
        runningBundles.engine = version
        backgroundScope.launch {
            // This write is launched rather than awaited, so the callback returns before the
            // version is saved. The Sentry tag and runningBundles are updated at once.
            settings.put(AppSettings.lastLoadedEngineJsVer, version)
        }
    },
)
