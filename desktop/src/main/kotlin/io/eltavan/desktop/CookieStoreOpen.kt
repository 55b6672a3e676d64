package io.eltavan.desktop

import io.eltavan.remoteconfig.PersistentCookieJar
import java.io.File
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** Outcome of opening the persistent session side. */
sealed interface CookieStoreOpen {
    class Ready(val session: CookieSession) : CookieStoreOpen
    /** The jar is password-sealed. [userKey] is null when the OS key is unavailable; [vault] then
     *  runs on a throwaway key. */
    class Locked(
        private val vault: CookieVault,
        private val dataDir: File,
        private val userKey: SecretKey?,
    ) : CookieStoreOpen {
        private val file = File(dataDir, "api-cookies.json")

        suspend fun unlock(password: CharArray): CookieSession? = withContext(Dispatchers.IO) {
            // A wrong password returns null and leaves this store locked, so the caller can try
            // again.
            if (!vault.unlock(file.toOkioPath(), password)) return@withContext null
            CookieSession(
                jar = PersistentCookieJar(file.toOkioPath(), vault),
                vault = vault,
                jarPath = file.toOkioPath(),
                cacheRoot = dataDir,
            )
        }

        /**
         * The sealed jar stays on disk untouched, so it can still be unlocked on a later launch.
         */
        suspend fun asGuest(): CookieSession = withContext(Dispatchers.IO) { guestSession() }

        /** Deletes the sealed jar and the session caches, then starts a fresh session under the
         *  OS key, or a guest session without one. */
        suspend fun signOut(): CookieSession = withContext(Dispatchers.IO) {
            // With mustExist false, a jar that is already gone does not fail sign-out.
            FileSystem.SYSTEM.delete(file.toOkioPath(), false)
            for (dir in sessionCacheDirs(dataDir)) dir.deleteRecursively()
            // The OS key captured at open time decides whether sign-out yields a persistent
            // session or a guest one.
            if (userKey == null) guestSession() else userSession(dataDir, userKey)
        }
    }
}
