/**
 * Part of the stand-in for the app's module io.eltavan.remoteconfig: an OkHttp cookie jar whose
 * persistent cookies are kept in a JSON file, read and written only through the given
 * [FileSystem] (which may encrypt).
 */
package io.eltavan.remoteconfig

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path

class PersistentCookieJar(private val path: Path, private val fileSystem: FileSystem) : CookieJar {
    private val cookies = ArrayList<Cookie>()

    init {
        runCatching {
            if (fileSystem.exists(path)) {
                val list = Json.parse(fileSystem.read(path) { readUtf8() }) as List<*>
                list.forEach { c -> decode(c)?.let(cookies::add) }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        var persistentChanged = false
        for (cookie in cookies) {
            val old = this.cookies.filter { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            this.cookies.removeAll(old)
            if (cookie.expiresAt > now) this.cookies.add(cookie)
            persistentChanged = persistentChanged || cookie.persistent || old.any { it.persistent }
        }
        if (persistentChanged) save()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt <= now }
        return cookies.filter { it.matches(url) }
    }

    private fun save() {
        val list = cookies.filter { it.persistent }.map {
            mapOf(
                "name" to it.name, "value" to it.value, "expiresAt" to it.expiresAt, "domain" to it.domain,
                "path" to it.path, "secure" to it.secure, "httpOnly" to it.httpOnly, "hostOnly" to it.hostOnly,
            )
        }
        val tmp = path.parent!! / "${path.name}.tmp"
        fileSystem.write(tmp) { writeUtf8(Json.write(list)) }
        fileSystem.atomicMove(tmp, path)
    }

    private fun decode(c: Any?): Cookie? = runCatching {
        Cookie.Builder().apply {
            name(c.str("name")!!)
            value(c.str("value")!!)
            expiresAt(c.num("expiresAt")!!.toLong())
            if (c.bool("hostOnly") == true) hostOnlyDomain(c.str("domain")!!) else domain(c.str("domain")!!)
            path(c.str("path") ?: "/")
            if (c.bool("secure") == true) secure()
            if (c.bool("httpOnly") == true) httpOnly()
        }.build()
    }.getOrNull()
}
