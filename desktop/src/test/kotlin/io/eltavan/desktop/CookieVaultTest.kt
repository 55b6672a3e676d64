/*
 * Tests the sealed cookie jar in api-cookies.json. Each open creates the app store in a temp
 * directory, puts a random 32-byte key under cookie-key.bin and opens the cookie store. That gives
 * Ready with a session, or Locked for a password-sealed jar. The tests read the jar's five-byte
 * header to tell the user-key seal from the password seal, check that cookie names never appear in
 * the file, and cover unlocking, guest use, sign-out and pasting cookies.
 */
package io.eltavan.desktop

import androidx.compose.runtime.mutableStateOf
import io.eltavan.ui.parseCookiePaste
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl

class CookieVaultTest {
    private val dir: File = Files.createTempDirectory("h10").toFile()
    private val jarFile = File(dir, "api-cookies.json")
    private val key = randomSecret(32)

    /** Opens the app store as each start does, holding the user key (a key in the store wins on Linux). */
    private fun open(): CookieStoreOpen = runBlocking {
        val store = AppStore.open(dir, rootLogger)
        store.secretOrPut("cookie-key.bin", key)
        openCookieStore(store, dir, null)
    }

    private fun ready(): CookieSession = assertIs<CookieStoreOpen.Ready>(open()).session

    /**
     * The names of the cookies the jar would send to the YouTube home URL, in jar order. The tests
     * use this to see what the jar holds.
     */
    private fun names(jar: CookieJar) = jar.loadForRequest("https://www.youtube.com/".toHttpUrl()).map { it.name }

    private fun signIn(session: CookieSession) = runBlocking { importCookies(session.jar, parseCookiePaste("SAPISID=abc; LOGIN_INFO=x")) }

    /**
     * The first five bytes of the jar file as text, which is the seal header the tests compare;
     * copyOf pads with zero bytes when the file is shorter.
     */
    private fun header() = String(jarFile.readBytes().copyOf(5))

    @Test
    fun userKeySealsTheJarOnDiskAndASecondStartReadsItBack() {
        val store = AppStore.open(dir, rootLogger).apply { secretOrPut("cookie-key.bin", key) }
        assertContentEquals(key, userScopeCookieKey(store, null).encoded)
        signIn(ready())
        assertEquals("YMC1U", header())
        // ISO-8859-1 maps every byte to one char, so the search covers the whole file; the cookie
        // name must not be stored as plain text.
        assertFalse(String(jarFile.readBytes(), Charsets.ISO_8859_1).contains("SAPISID"))
        // The next start (app store opened again) still finds the jar and reads it under the same key.
        assertEquals(listOf("SAPISID", "LOGIN_INFO"), names(ready().jar))
    }

    @Test
    fun protectedJarOpensLockedAndUnlocksOnlyWithItsPassword() = runBlocking {
        val session = ready()
        signIn(session)
        assertTrue(session.canProtect)
        // protectRef gives a function that seals the jar with the password. After it runs,
        // canProtect is false and the header is the password seal.
        protectRef(session)("pw".toCharArray())
        assertFalse(session.canProtect)
        assertEquals("YMC1P", header())
        val locked = assertIs<CookieStoreOpen.Locked>(open())
        assertNull(locked.unlock("nope".toCharArray()))
        assertEquals(listOf("SAPISID", "LOGIN_INFO"), names(locked.unlock("pw".toCharArray())!!.jar))
    }

    @Test
    fun lockedJarStaysForAGuestAndSignOutDeletesItWithTheCaches() = runBlocking {
        // A password-seal header is all that openCookieStore looks at.
        jarFile.writeBytes("YMC1P".toByteArray() + ByteArray(40))
        sessionCacheDirs(dir).forEach { File(it, "x").apply { parentFile.mkdirs() }.writeText("x") }
        val locked = assertIs<CookieStoreOpen.Locked>(open())
        assertTrue(locked.asGuest().isGuest)
        assertTrue(jarFile.exists())
        val fresh = locked.signOut()
        assertFalse(fresh.isGuest)
        assertFalse(jarFile.exists())
        assertTrue(sessionCacheDirs(dir).none(File::exists))
    }

    @Test
    fun pasteSignsInOrSaysWhyNot() = runBlocking {
        val session = ready()
        val dialog = mutableStateOf(false)
        val error = mutableStateOf("")
        val protecting = mutableStateOf(false)
        // Wires importPaste to import into the session's jar and to count as signed in once
        // SAPISID is present; only the dialog, error and protecting states are checked.
        suspend fun paste(text: String) = importPaste(
            mutableStateOf(text), dialog, error, Mutex(), { importCookies(session.jar, it) },
            { "SAPISID" in names(session.jar) }, session::protect, {}, rootLogger,
            mutableStateOf(false), mutableStateOf(false), protecting,
        )
        paste("curl 'https://www.youtube.com/' -H 'accept: */*'")
        assertTrue(dialog.value)
        paste("hello")
        assertEquals("No cookies found in the pasted text.", error.value)
        paste("PREF=1")
        // PREF alone imports but does not sign in, so an explanation is set and protecting stays
        // off.
        assertTrue(error.value.startsWith("These cookies do not sign in"))
        assertFalse(protecting.value)
        error.value = ""
        paste("Cookie: SAPISID=abc; __Secure-3PAPISID=def")
        assertEquals("", error.value)
        assertTrue(protecting.value)
        // PREF is still there from the earlier paste, and a fresh open reads all three cookies
        // back.
        assertEquals(listOf("PREF", "SAPISID", "__Secure-3PAPISID"), names(ready().jar))
    }
}
