package io.eltavan.desktop

import io.eltavan.ui.SessionCookie
import io.eltavan.ui.importSessionCookies
import okhttp3.CookieJar

/** Seed the OkHttp cookie jar from the given session cookies (see [importSessionCookies]). */
internal suspend fun importCookies(jar: CookieJar, sessions: List<SessionCookie>) {
    // There is no dispatcher switch here, so this runs in the caller's context.
    importSessionCookies(jar, sessions)
}
