/*
 * Two Compose screens guard the stored sign-in behind a password. CookieUnlockScreen takes a
 * locked jar and offers three suspending routes on it. Each route goes through a local helper that
 * launches on the screen's coroutine scope and marks the screen busy. The helper then passes the
 * resulting session upward, or shows an error. CookieProtectStep asks for a password twice and
 * checks the two match before any work starts. It then hands the characters to the protect
 * callback and calls done on success. Both screens keep their text, error and busy values in
 * remembered state, which lasts across recomposition and is dropped when the screen leaves
 * composition.
 */
package io.eltavan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kmpcommon.log.Logger
import kotlinx.coroutines.launch

/** A new password seal for the cookie jar (PBKDF2 with a fresh salt, slow on purpose). */
internal fun sealPassword(password: CharArray): CookieVault.PasswordSeal = CookieVault.newPasswordSeal(password)

/**
 * Shown before the app while the cookie jar is password-sealed: unlock it, go on as a guest (the
 * sealed jar stays for a later launch), or sign out (the jar and the session caches are deleted).
 * Each way ends in [onUnlocked] with the session the boot goes on with.
 */
@Composable
fun CookieUnlockScreen(locked: CookieStoreOpen.Locked, log: Logger, onUnlocked: (CookieSession) -> Unit) {
    // The password is held as a String while typed and becomes a CharArray only when Unlock is
    // pressed.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set before the coroutine starts and cleared in finally, whether the step returned a session,
    // returned null or threw.
    var busy by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // One step at a time; a failure other than a wrong password is logged and shown.
    fun run(step: suspend () -> CookieSession?) {
        busy = true
        scope.launch {
            try {
                val session = step()
                // A non-null session ends the screen through onUnlocked. Null is read as a wrong
                // password and leaves the screen up for another try.
                if (session != null) onUnlocked(session) else error = "Wrong password. Try again."
            } catch (e: CancellationException) {
                // Cancellation is passed on rather than logged or shown as a failure; the finally
                // still clears busy.
                throw e
            } catch (e: Exception) {
                log.log(Logger.Level.WARN, "cookie unlock step failed", e)
                // An exception without a message falls back to its toString, so some text is shown
                // even when message is null.
                error = e.message ?: e.toString()
            } finally {
                busy = false
            }
        }
    }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Your sign-in is locked with a password.", style = MaterialTheme.typography.titleMedium)
        // Every edit clears the error, so an old wrong-password message goes away as soon as the
        // user types.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = null },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(280.dp),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Unlock needs a non-empty password. Guest and sign-out never read the field.
        Button(onClick = { run { locked.unlock(password.toCharArray()) } }, enabled = !busy && password.isNotEmpty()) { Text("Unlock") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // asGuest and signOut go through run too, so they share the busy flag, the error line
            // and the logging with unlock.
            OutlinedButton(onClick = { run { locked.asGuest() } }, enabled = !busy) { Text("Continue as guest") }
            OutlinedButton(onClick = { run { locked.signOut() } }, enabled = !busy) { Text("Sign out") }
        }
    }
}

/** Asks for a password twice and seals the cookie jar with it through [protect]; [done] follows, or a skip. */
@Composable
fun CookieProtectStep(protect: suspend (CharArray) -> Unit, log: Logger, done: () -> Unit) {
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Protect your sign-in with a password (asked at each start).")
        // Both fields come from one loop over (value, setter, label) triples, so they share
        // styling and the clear-error-on-edit behaviour.
        for ((value, set, label) in listOf(
            Triple(first, { v: String -> first = v }, "Password"),
            Triple(second, { v: String -> second = v }, "Repeat password"),
        )) {
            OutlinedTextField(
                value = value,
                onValueChange = { set(it); error = null },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled as soon as the first field has text. A second field that differs is caught
            // on click rather than by disabling the button.
            Button(
                enabled = !busy && first.isNotEmpty(),
                onClick = {
                    if (first != second) {
                        // The mismatch is reported without starting any work, and busy stays
                        // false.
                        error = "The passwords differ."
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        try {
                            // done runs only after protect returns normally. If protect throws,
                            // the step stays on screen with the error.
                            protect(first.toCharArray())
                            done()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            log.log(Logger.Level.WARN, "protecting the cookie jar failed", e)
                            error = e.message ?: e.toString()
                        } finally {
                            busy = false
                        }
                    }
                },
            ) { Text("Protect") }
            // Skip calls done directly and leaves the jar unsealed. It is disabled while protect
            // is running.
            OutlinedButton(onClick = done, enabled = !busy) { Text("Skip") }
        }
    }
}
