package io.eltavan.desktop

import io.eltavan.remoteconfig.PersistentCookieJar
import java.io.File
import java.nio.file.Files
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kmpcommon.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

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

/** The per-session cache directories under [root], wiped on sign-out. */
internal fun sessionCacheDirs(root: File): List<File> = listOf(
    File(root, "http-cache"),
    File(root, "engine-cache"),
)

/** Opens the cookie store on the IO dispatcher: fetches the per-user OS key (a guest session
 *  runs without one), then returns a locked store when `api-cookies.json` is password-sealed,
 *  otherwise a ready session. */
internal suspend fun openCookieStore(appStore: AppStore, dataDir: File, log: Logger?): CookieStoreOpen = withContext(Dispatchers.IO) {
    // Any failure to fetch the OS key falls back to a guest launch instead of failing the open.
    val userKey = runCatching { userScopeCookieKey(appStore, log) }
        .getOrElse {
            log?.log(Logger.Level.WARN, "OS cookie key unavailable, this launch runs as a guest", it)
            null
        }
    // The sealed check comes before the key check, so a sealed jar is offered for unlock even when
    // no OS key is available.
    if (CookieVault.isPasswordSealed(FileSystem.SYSTEM, File(dataDir, "api-cookies.json").toOkioPath())) {
        // Without an OS key the vault runs on a throwaway key.
        CookieStoreOpen.Locked(CookieVault(FileSystem.SYSTEM, userKey ?: throwawayKey()), dataDir, userKey)
    } else if (userKey == null) {
        CookieStoreOpen.Ready(guestSession())
    } else {
        CookieStoreOpen.Ready(userSession(dataDir, userKey))
    }
}

/** A persistent session under the per-user OS key. */
internal fun userSession(dataDir: File, userKey: SecretKey): CookieSession {
    val vault = CookieVault(FileSystem.SYSTEM, userKey)
    val path = File(dataDir, "api-cookies.json").toOkioPath()
    // The data directory itself is the cache root, so sign-out clears the caches under it along
    // with the jar.
    return CookieSession(PersistentCookieJar(path, vault), vault, path, dataDir)
}

/** A guest session: a throwaway key and a temp directory the shutdown hook deletes, so nothing
 *  outlives the process. */
internal fun guestSession(): CookieSession {
    val dir = Files.createTempDirectory("eltavan-guest").toFile()
    // Each guest session registers its own hook, so every call adds one more deletion at shutdown.
    Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
    val path = File(dir, "api-cookies.json").toOkioPath()
    return CookieSession(
        jar = PersistentCookieJar(path, CookieVault(FileSystem.SYSTEM, throwawayKey())),
        vault = null,
        jarPath = path,
        cacheRoot = dir,
    )
}

/**
 * A fresh random 256-bit AES key on each call. Nothing stores it, so whatever it seals cannot be
 * read once the key is dropped.
 */
internal fun throwawayKey(): SecretKey {
    val generator = KeyGenerator.getInstance("AES")
    generator.init(256)
    return generator.generateKey()
}
