package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.ui.SessionCookie
import io.eltavan.ui.looksLikeCurlPaste
import io.eltavan.ui.parseCookiePaste
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.signin_paste_empty
import kmpcommon.log.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.compose.resources.getString

/**
 * Parses the pasted text into session cookies and hands them to [finish].
 * An empty parse of curl-looking text opens the no-cookie dialog; any other
 * empty parse sets the paste error.
 */
@Suppress("LongParameterList")
internal suspend fun importPaste(
    paste: MutableState<String>,
    noCookieDialog: MutableState<Boolean>,
    pasteError: MutableState<String>,
    lock: Mutex,
    importCookies: suspend (List<SessionCookie>) -> Unit,
    loginStatus: suspend () -> Boolean,
    protectWithPassword: suspend (CharArray) -> Unit,
    onComplete: () -> Unit,
    log: Logger,
    finished: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    protecting: MutableState<Boolean>,
) {
    val cookies = parseCookiePaste(paste.value)
    // Curl-shaped text with no cookies gets the dialog instead of the generic error, so this check
    // must run before the plain empty check below.
    if (cookies.isEmpty() && looksLikeCurlPaste(paste.value)) {
        noCookieDialog.value = true
        return
    }
    if (cookies.isEmpty()) {
        pasteError.value = getString(Res.string.signin_paste_empty)
        return
    }

    // Reached only with at least one parsed cookie; both empty cases return before the lock or
    // import state is touched.
    finish(
        lock,
        importCookies,
        loginStatus,
        protectWithPassword,
        onComplete,
        log,
        finished,
        importing,
        pasteError,
        protecting,
        cookies,
    )
}

/**
 * Puts [cookies] into the persistent jar under [lock], so two imports never interleave, checks the
 * login status, then hands over to the protect step (the screen shows it where it is offered, and
 * completes at once where not). A failure shows as the paste error.
 */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
private suspend fun finish(
    lock: Mutex,
    importCookies: suspend (List<SessionCookie>) -> Unit,
    loginStatus: suspend () -> Boolean,
    protectWithPassword: suspend (CharArray) -> Unit,
    onComplete: () -> Unit,
    log: Logger,
    finished: MutableState<Boolean>,
    importing: MutableState<Boolean>,
    pasteError: MutableState<String>,
    protecting: MutableState<Boolean>,
    cookies: List<SessionCookie>,
) {
    lock.withLock {
        importing.value = true
        try {
            importCookies(cookies)
            if (!loginStatus()) {
                pasteError.value = "These cookies do not sign in. Copy them again while signed in."
                return
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.log(Logger.Level.WARN, "cookie import failed", e)
            pasteError.value = e.message ?: e.toString()
            return
        } finally {
            importing.value = false
        }
        log.log(Logger.Level.INFO, "imported ${cookies.size} cookies, signed in")
        finished.value = true
        protecting.value = true
    }
}
