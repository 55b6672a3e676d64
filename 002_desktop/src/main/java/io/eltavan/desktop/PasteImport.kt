package io.eltavan.desktop

import androidx.compose.runtime.MutableState
import io.eltavan.ui.SessionCookie
import io.eltavan.ui.looksLikeCurlPaste
import io.eltavan.ui.parseCookiePaste
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.signin_paste_empty
import kmpcommon.log.Logger
import kotlinx.coroutines.sync.Mutex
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
