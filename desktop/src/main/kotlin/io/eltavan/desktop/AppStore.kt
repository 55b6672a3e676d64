package io.eltavan.desktop

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.desktop.db.AppDatabase
import io.eltavan.desktop.db.SecretQueries
import io.eltavan.desktop.db.SettingQueries
import kmpcommon.log.Logger
import java.io.File
import java.io.FileInputStream
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * One sqlite file in the data dir replacing settings.properties and the legacy cookie files.
 *
 * Old installs are imported in one transaction and the old files deleted after it commits: a
 * crash in between re-imports harmlessly (`putIfAbsent`), and nothing is lost.
 */
class AppStore private constructor(
    private val database: AppDatabase,
) {
    private val settingQueries = database.settingQueries
    private val secretQueries = database.secretQueries

    /** Every stored setting. */
    fun settings(): Map<String, String> =
        settingQueries
            .selectAll()
            .executeAsList()
            .associate { it.key to it.value_ }

    /** Persists one setting; runs on the caller's thread. */
    fun putSetting(
        key: String,
        value: String,
    ) = settingQueries.put(key, value)

    /** Erases one setting; runs on the caller's thread. */
    fun removeSetting(key: String) = settingQueries.remove(key)

    /** The named secret blob, or null when nothing was stored under it. */
    fun secret(name: String): ByteArray? = secretQueries.select(name).executeAsOneOrNull()

    /** Persists the named secret blob, replacing what was stored under it. */
    fun putSecret(
        name: String,
        value: ByteArray,
    ) = secretQueries.put(name, value)

    /**
     * The named secret, writing [value] first when nothing is stored yet. The insert never
     * overwrites, so two racing first callers cannot clobber each other; the value read back
     * is the one the database settled on.
     */
    fun secretOrPut(
        name: String,
        value: ByteArray,
    ): ByteArray {
        secretQueries.putIfAbsent(name, value)
        // putIfAbsent guarantees a row exists under name, so the select cannot be null here; it
        // may return an earlier caller's bytes rather than value.
        return checkNotNull(secret(name))
    }

    /** Erases the named secret. */
    fun deleteSecret(name: String) = secretQueries.delete(name)

    private fun importLegacyFiles(
        dataDir: File,
        log: Logger?,
    ) {
        val settingsFile = File(dataDir, "settings.properties")
        // Each legacy key file's name becomes its secret's name, so readers look up the key files
        // under the same names as before. The sealed cookie jar stays a file (CookieVault).
        val legacy = LEGACY_SECRETS.map { File(dataDir, it) }
        // A fresh install or one already imported opens no transaction, deletes nothing and logs
        // nothing.
        if (!settingsFile.exists() && legacy.none(File::exists)) return
        val props =
            if (!settingsFile.exists()) {
                emptyMap()
            } else {
                try {
                    val p = Properties()
                    // Properties.load from a stream decodes ISO-8859-1 with backslash escapes,
                    // matching how the legacy file was written by Properties.
                    FileInputStream(settingsFile).use(p::load)
                    p.entries.associate { it.key.toString() to it.value.toString() }
                } catch (e: Exception) {
                    // An unreadable file must not block the import: a fresh store starts on defaults.
                    log?.log(Logger.Level.WARN, "legacy settings.properties unreadable, starting on defaults", e)
                    emptyMap()
                }
            }
        // Settings and secrets commit together: either every legacy value lands in the store or
        // none does, and only then are the files deleted.
        database.transaction {
            // putIfAbsent: a rerun never overwrites what was written in between.
            for ((key, value) in props) settingQueries.putIfAbsent(key, value)
            // secretOrPut keeps a secret already stored under that name, so a rerun after a crash
            // cannot replace newer cookies with the legacy bytes.
            for (file in legacy) {
                // Empty files hold no secret.
                if (file.length() > 0) secretOrPut(file.name, file.readBytes())
            }
        }
        // Only after the transaction committed: a crash in between re-imports harmlessly
        // (`putIfAbsent`) instead of losing every file at once.
        (listOf(settingsFile) + legacy + LEGACY_LEFTOVERS.map { File(dataDir, it) }).forEach(File::delete)
        log?.log(Logger.Level.INFO, "imported legacy settings and cookie files into app.db")
    }

    companion object {
        /** The key files the desktop kept before [AppDatabase]; read once to seed it. */
        private val LEGACY_SECRETS = listOf("cookie-key.dpapi", "cookie-key.bin")

        /** Temporary files an interrupted write or reseal could have left behind. */
        private val LEGACY_LEFTOVERS = listOf("api-cookies.json.tmp", "api-cookies.json.reseal", "cookie-key.dpapi.tmp")

        /**
         * Opens (creating) `dataDir/app.db` and imports the legacy settings file and cookie
         * blobs on the way.
         */
        fun open(
            dataDir: File,
            log: Logger,
        ): AppStore {
            // WAL with synchronous FULL makes each committed write durable; busy_timeout lets a
            // locked database wait up to 5000 ms instead of failing at once.
            val properties =
                Properties().apply {
                    setProperty("journal_mode", "WAL")
                    setProperty("synchronous", "FULL")
                    setProperty("busy_timeout", "5000")
                }
            // The directory must exist before createOwnerOnly, whose Files.createFile fails
            // without a parent; an existing directory is fine.
            dataDir.mkdirs()
            val database =
                openDatabase(File(dataDir, "app.db"), log.fork("data-dir")) { file ->
                    // The store holds settings and cookies: create the file owner-only first.
                    createOwnerOnly(file)
                    AppDatabase(JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}", properties, AppDatabase.Schema))
                }
            // Importing runs on every open but returns at once once the legacy files are gone.
            return AppStore(database).also { it.importLegacyFiles(dataDir, log) }
        }

        /** Touches [file] owner-read/write before the driver fills it. Filesystems without
         *  POSIX attributes keep their default permissions. */
        private fun createOwnerOnly(file: File) {
            // An existing database keeps whatever permissions it already has; only a first
            // creation is locked down.
            if (file.exists()) return
            try {
                Files.createFile(file.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } catch (_: UnsupportedOperationException) {
                // POSIX attributes unsupported: nothing to lock down.
            } catch (_: FileAlreadyExistsException) {
                // Created concurrently: the permissions are the creator's to set.
            }
        }
    }
}
