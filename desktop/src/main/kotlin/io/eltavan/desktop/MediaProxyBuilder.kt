package io.eltavan.desktop

import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.ui.APP_HTTP_TIMEOUT
import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.proxy.LocalMediaProxy
import kmphttp.KmpHttpClient
import kmphttp.RedirectOptions

/**
 * Creates the local media proxy that serves player media backed by the player cache.
 */
internal fun buildMediaProxy(
    playerCache: MediaCache,
    cookies: PersistentCookieJar,
): LocalMediaProxy {
    // This client follows redirects, unlike the SABR download client, which does not.
    val client =
        KmpHttpClient.create {
            defaultExecuteTimeout = APP_HTTP_TIMEOUT
            logger = rootLogger.fork("kmphttp")
            cookieJar = cookies
            defaultRedirectOptions = RedirectOptions(true, true)
        }
    // String.toBoolean is true only for "true" in any letter case. Any other value of either
    // property turns that option off.
    return LocalMediaProxy(
        cache = playerCache,
        httpClient = client,
        userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Safari/537.36",
        logger = rootLogger,
        // Off by default; enable with `-Dio.eltavan.player.verbose=true`.
        verbose = System.getProperty("io.eltavan.player.verbose")?.toBoolean() ?: false,
        // On by default; `-Dio.eltavan.player.serveSabrHits=false` turns it off.
        serveSabrHits = System.getProperty("io.eltavan.player.serveSabrHits", "true").toBoolean(),
    )
}
