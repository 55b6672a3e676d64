package io.eltavan.desktop

import io.eltavan.remoteconfig.PersistentCookieJar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path

/** A cookie session: its jar, the vault that keeps it on disk (null for a guest) and where its
 *  state lives. */
class CookieSession(
    val jar: PersistentCookieJar,
    private val vault: CookieVault?,
    private val jarPath: Path,
    /** Where the session scopes its state — the disk caches live here too, so sign-out wipes
     *  both. A guest session owns an ephemeral directory instead of the persistent one. */
    val cacheRoot: File,
) {
    /** True when no vault keeps this session's jar. */
    val isGuest: Boolean get() = vault == null

    /** True only for a kept session that is not password-protected yet, and not on macOS. */
    val canProtect: Boolean get() = vault != null && !vault.isPasswordProtected && desktopOsKey() != "macos"

    /** Seals [password] off the calling thread, then protects the jar file with that seal. */
    suspend fun protect(password: CharArray) {
        // A guest session has no vault, so calling this on one throws IllegalStateException
        // instead of protecting anything.
        val vault = checkNotNull(vault) { "a guest jar is not kept" }
        // The seal is computed on the Default dispatcher and the jar file is written on IO, so
        // neither step runs on the caller's thread.
        val seal = withContext(Dispatchers.Default) { sealPassword(password) }
        withContext(Dispatchers.IO) { vault.protect(jarPath, seal) }
    }
}
