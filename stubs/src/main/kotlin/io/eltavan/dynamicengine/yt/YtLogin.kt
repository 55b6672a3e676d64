/** Stand-in for the app's module io.eltavan.dynamicengine.yt, which this source release lacks: the YouTube sign-in state. */
package io.eltavan.dynamicengine.yt

import io.eltavan.dynamicengine.DynamicEngineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

private val SIGN_IN_COOKIES = setOf("SAPISID", "__Secure-3PAPISID", "LOGIN_INFO")

/** True when the session's cookie jar holds the YouTube sign-in cookies. */
suspend fun ytLoginStatus(engines: DynamicEngineManager): Boolean = withContext(Dispatchers.IO) {
    engines.cookieJar.loadForRequest("https://www.youtube.com/".toHttpUrl()).any { it.name in SIGN_IN_COOKIES }
}
