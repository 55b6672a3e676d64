/**
 * Stand-in for the app's module kmphttp, which this source release lacks: an HTTP client built
 * with a small DSL, on OkHttp.
 */
package kmphttp

import java.io.IOException
import kmpcommon.log.Logger
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Whether redirects are followed, and whether across http/https. */
data class RedirectOptions(val followRedirects: Boolean, val followSslRedirects: Boolean)

class KmpHttpClient private constructor(val okHttp: OkHttpClient) {
    class Builder {
        var defaultExecuteTimeout: Duration = 30.seconds
        var logger: Logger? = null
        var cookieJar: CookieJar? = null
        var defaultRedirectOptions: RedirectOptions = RedirectOptions(true, true)
    }

    /** Runs [request]; cancelling the coroutine cancels the call. The caller closes the response. */
    suspend fun execute(request: Request): Response = suspendCancellableCoroutine { cont ->
        val call = okHttp.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = cont.resume(response) { _, r, _ -> r.close() }
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
        })
    }

    companion object {
        fun create(block: Builder.() -> Unit): KmpHttpClient {
            val b = Builder().apply(block)
            val log = b.logger
            return KmpHttpClient(
                OkHttpClient.Builder().apply {
                    callTimeout(b.defaultExecuteTimeout.toJavaDuration())
                    b.cookieJar?.let(::cookieJar)
                    followRedirects(b.defaultRedirectOptions.followRedirects)
                    followSslRedirects(b.defaultRedirectOptions.followSslRedirects)
                    if (log != null) addInterceptor { chain ->
                        val request = chain.request()
                        chain.proceed(request).also {
                            log.log(Logger.Level.DEBUG, "${request.method} ${request.url.host}${request.url.encodedPath} -> ${it.code}")
                        }
                    }
                }.build(),
            )
        }
    }
}

/** The same as [KmpHttpClient.create], for callers that import it. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun KmpHttpClient.Companion.create(block: KmpHttpClient.Builder.() -> Unit): KmpHttpClient = create(block)
