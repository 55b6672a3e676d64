/**
 * Stand-in for the app's module io.eltavan.ytmedia.proxy, which this source release lacks: the
 * loopback proxy that serves the web player's media from the cache. The web player is not in this
 * build, so the proxy only keeps its setup.
 */
package io.eltavan.ytmedia.proxy

import io.eltavan.ytmedia.cache.MediaCache
import kmphttp.KmpHttpClient
import kmpcommon.log.Logger

class LocalMediaProxy(
    val cache: MediaCache,
    val httpClient: KmpHttpClient,
    val userAgent: String,
    val logger: Logger,
    val verbose: Boolean,
    val serveSabrHits: Boolean,
)
