/**
 * Stand-in for the cookie paste part of the app's shared UI module io.eltavan.ui, which this source
 * release lacks: reading session cookies out of pasted text and putting them into an OkHttp cookie jar.
 */
package io.eltavan.ui

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl

/** A cookie from a paste; a null [domain] means the default site (.youtube.com). */
data class SessionCookie(
    val name: String,
    val value: String,
    val domain: String? = null,
    val hostOnly: Boolean = false,
    val path: String = "/",
    val secure: Boolean = true,
    val httpOnly: Boolean = false,
    val expiresAtMs: Long? = null,
)

private const val DEFAULT_COOKIE_DOMAIN = "youtube.com"
private val curlHeader = Regex("""(?:-H|--header)\s+\$?(['"])\s*cookie\s*:(.*?)\1""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val curlCookie = Regex("""(?:-b|--cookie)\s+\$?(['"])(.*?)\1""", RegexOption.DOT_MATCHES_ALL)

fun looksLikeCurlPaste(text: String): Boolean = text.trimStart().startsWith("curl ", ignoreCase = true)

/** Cookies in a Cookie header ("a=b; c=d"), a Netscape cookies.txt, or a curl command's -H 'cookie: …' / -b '…'. */
fun parseCookiePaste(text: String): List<SessionCookie> = when {
    looksLikeCurlPaste(text) ->
        (curlHeader.findAll(text) + curlCookie.findAll(text)).flatMap { parseCookieHeader(it.groupValues[2]) }.toList()
    text.lines().any { it.split('\t').size == 7 } -> parseNetscape(text)
    else -> parseCookieHeader(text.trim().removePrefix("Cookie:").removePrefix("cookie:"))
}

private fun parseCookieHeader(header: String): List<SessionCookie> = header.split(';').mapNotNull { part ->
    val eq = part.indexOf('=')
    if (eq <= 0) return@mapNotNull null
    val name = part.substring(0, eq).trim()
    val value = part.substring(eq + 1).trim()
    if (name.isEmpty() || name.any { it.isWhitespace() || it in "\"',()<>@:\\/[]?{}" }) null else SessionCookie(name, value)
}

private fun parseNetscape(text: String): List<SessionCookie> = text.lines().mapNotNull { raw ->
    val httpOnly = raw.startsWith("#HttpOnly_")
    val line = raw.removePrefix("#HttpOnly_")
    if (line.startsWith("#")) return@mapNotNull null
    val f = line.split('\t')
    if (f.size != 7 || f[5].isBlank()) return@mapNotNull null
    SessionCookie(
        name = f[5].trim(), value = f[6].trim(), domain = f[0].trim(), hostOnly = !f[1].equals("TRUE", true),
        path = f[2].ifBlank { "/" }, secure = f[3].equals("TRUE", true), httpOnly = httpOnly,
        expiresAtMs = f[4].trim().toLongOrNull()?.takeIf { it > 0 }?.times(1000),
    )
}

/** Saves [cookies] into [jar]; a cookie without an expiry is kept for 400 days. Invalid ones are skipped. */
fun importSessionCookies(jar: CookieJar, cookies: List<SessionCookie>) {
    val now = System.currentTimeMillis()
    cookies.forEach { c ->
        val host = (c.domain ?: DEFAULT_COOKIE_DOMAIN).trim().trimStart('.').lowercase()
        val cookie = runCatching {
            Cookie.Builder().name(c.name).value(c.value).path(c.path)
                .apply { if (c.hostOnly) hostOnlyDomain(host) else domain(host) }
                .apply { if (c.secure) secure() }
                .apply { if (c.httpOnly) httpOnly() }
                .expiresAt(c.expiresAtMs ?: (now + 400L * 24 * 3600 * 1000))
                .build()
        }.getOrNull() ?: return@forEach
        jar.saveFromResponse("https://$host/".toHttpUrl(), listOf(cookie))
    }
}
