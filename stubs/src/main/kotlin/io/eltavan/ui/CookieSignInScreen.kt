/**
 * Stand-in for the cookie sign-in screen of the app's shared UI module io.eltavan.ui, which this source
 * release lacks: a paste box whose Import hands the text to the platform's [PasteImporter].
 */
package io.eltavan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.eltavan.remoteconfig.ApiService
import kmpcommon.log.Logger
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

typealias PasteImporter = suspend (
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
) -> Unit

@Suppress("UNUSED_PARAMETER")
@Composable
fun CookieSignInScreen(
    client: ApiService?,
    testCookies: suspend (List<SessionCookie>) -> Unit,
    installEngine: suspend () -> Boolean,
    rootLogger: Logger,
    onComplete: () -> Unit,
    onBack: () -> Unit,
    openCookieGuide: @Composable () -> Unit,
    protect: (@Composable (done: () -> Unit) -> Unit)?,
    importPaste: PasteImporter,
    protectWithPassword: suspend (CharArray) -> Unit,
) {
    val paste = remember { mutableStateOf("") }
    val noCookieDialog = remember { mutableStateOf(false) }
    val pasteError = remember { mutableStateOf("") }
    val lock = remember { Mutex() }
    val finished = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }
    val protecting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    if (protecting.value) {
        if (protect != null) protect { onComplete() } else LaunchedEffect(Unit) { onComplete() }
        return
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Sign in with cookies", style = MaterialTheme.typography.titleMedium)
        Text("Paste a Cookie header, a cookies.txt file or a curl command copied from your browser.")
        openCookieGuide()
        OutlinedTextField(paste.value, { paste.value = it; pasteError.value = "" }, Modifier.fillMaxWidth().heightIn(min = 120.dp))
        if (pasteError.value.isNotEmpty()) Text(pasteError.value, color = MaterialTheme.colorScheme.error)
        if (importing.value) Text("Importing…")
        if (finished.value) Text("Signed in.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onBack) { Text("Back") }
            Button(
                onClick = {
                    scope.launch {
                        importPaste(
                            paste, noCookieDialog, pasteError, lock, testCookies, installEngine, protectWithPassword,
                            onComplete, rootLogger, finished, importing, protecting,
                        )
                    }
                },
                enabled = !importing.value && paste.value.isNotBlank(),
            ) { Text("Import") }
        }
    }
    if (noCookieDialog.value) {
        AlertDialog(
            onDismissRequest = { noCookieDialog.value = false },
            confirmButton = { TextButton({ noCookieDialog.value = false }) { Text("OK") } },
            text = { Text("This curl command carries no cookies. Copy it again from a request made while signed in.") },
        )
    }
}
