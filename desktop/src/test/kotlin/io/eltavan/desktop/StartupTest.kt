/*
 * Exercises desktop startup against real temp directories: preparing the data dir (plain, nested
 * or through a dangling symlink), opening the SQLite-backed AppStore with its one-time import of
 * legacy files, loading settings through AppStoreSettings, moving unreadable databases aside, and
 * exporting the gzipped log. Each test builds its own temp directory, and none of them deletes it.
 * The Lines logger collects every message so a test can assert what was reported and in what
 * order.
 */
package io.eltavan.desktop

import io.eltavan.settings.AppSettings
import io.eltavan.settings.flow
import io.eltavan.settings.put
import java.io.File
import java.nio.file.Files
import java.nio.file.NotDirectoryException
import java.nio.file.attribute.PosixFilePermissions
import java.sql.SQLException
import java.util.zip.GZIPInputStream
import kmpcommon.log.Logger
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StartupTest {
    /** Keeps every line logged through it and its forks. */
    private class Lines : Logger {
        /**
         * Each entry is "LEVEL message error-message". With no error it ends in a trailing space,
         * which is why assertions use startsWith or a substring check.
         */
        val lines = mutableListOf<String>()
        override fun log(level: Logger.Level, message: String, error: Throwable?) {
            lines += "$level $message ${error?.message.orEmpty()}"
        }
        /**
         * Both forks return the same instance, so anything logged through a forked logger lands in
         * this one list.
         */
        override fun fork(name: String) = this
        override fun fork(name: String, fields: Map<String, String>) = this
    }

    private fun tempDir(): File = Files.createTempDirectory("startup").toFile()

    @Test
    fun dataDirIsCreatedOrItsLinkTargetRecreatedAndEachCaseReported() {
        val root = tempDir()
        val log = Lines()
        val fresh = File(root, "nested/data")
        // The first call creates both missing levels of nested/data and logs INFO. The second call
        // finds the directory and logs nothing, so the list holds only two lines once the symlink
        // case has run.
        prepareDataDir(fresh).report(fresh, log)
        prepareDataDir(fresh).report(fresh, log) // Ready: silent
        val link = File(root, "link")
        // The link points at a path that does not exist. prepareDataDir recreates the target
        // directory and reports it as a WARN rather than failing.
        Files.createSymbolicLink(link.toPath(), File(root, "gone").toPath())
        prepareDataDir(link).report(link, log)
        assertTrue(File(root, "gone").isDirectory)
        assertEquals(2, log.lines.size)
        assertTrue(log.lines[0].startsWith("INFO created the data dir $fresh"))
        assertTrue(log.lines[1].startsWith("WARN E92001 the data dir $link links to"))
        val file = File(root, "file").apply { writeText("x") }
        // A regular file at the data path is not replaced. The call throws NotDirectoryException
        // before anything is reported.
        assertFailsWith<NotDirectoryException> { prepareDataDir(file) }
    }

    @Test
    fun appStoreImportsLegacyFilesOnceAndKeepsWhatWasStoredInBetween() {
        val dir = tempDir()
        File(dir, "settings.properties").writeText("theme=dark\nlanguage=fr\n")
        File(dir, "cookie-key.bin").writeText("cookies")
        // An empty legacy secret file is not imported: secret() returns null for it below.
        File(dir, "cookie-key.dpapi").writeText("")
        // A leftover temp file. The listing assertion shows that the import deletes it too.
        File(dir, "api-cookies.json.tmp").writeText("half")
        val store = AppStore.open(dir, Lines())
        val mode = Files.getPosixFilePermissions(File(dir, "app.db").toPath())
        // The database file is created readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(mode))
        assertEquals(mapOf("theme" to "dark", "language" to "fr"), store.settings())
        assertContentEquals("cookies".toByteArray(), store.secret("cookie-key.bin"))
        assertEquals(null, store.secret("cookie-key.dpapi"))
        // Only app.db remains after the import. The filter skips SQLite sidecars such as
        // app.db-wal and app.db-shm, which may or may not exist at this point.
        assertEquals(listOf("app.db"), dir.list()!!.filter { !it.startsWith("app.db-") })
        store.putSetting("theme", "light")
        // A new properties file appears after a value has already been stored. On the next open
        // its keys are imported again, but "theme" keeps the stored "light" and only the new
        // "stats" key is added.
        File(dir, "settings.properties").writeText("theme=dark\nstats=true\n")
        assertEquals(mapOf("theme" to "light", "language" to "fr", "stats" to "true"), AppStore.open(dir, Lines()).settings())
        assertFalse(File(dir, "settings.properties").exists())
    }

    @Test
    fun aFailedImportStoresNothingAndDeletesNothing() {
        val dir = tempDir()
        File(dir, "settings.properties").writeText("theme=dark\n")
        // A directory under the secret's name makes reading it throw partway through the import,
        // after the settings file has already been read in the same transaction.
        File(dir, "cookie-key.bin").mkdir() // unreadable as a file: the import fails inside its transaction
        File(dir, "cookie-key.bin/x").writeText("x")
        assertFailsWith<Exception> { AppStore.open(dir, Lines()) }
        assertTrue(File(dir, "settings.properties").exists())
        File(dir, "cookie-key.bin").deleteRecursively()
        // The legacy settings file is moved out of the way so the next open has nothing to import.
        // The empty map then proves that the failed transaction committed none of "theme=dark".
        File(dir, "settings.properties").renameTo(File(dir, "kept"))
        assertEquals(emptyMap(), AppStore.open(dir, Lines()).settings())
    }

    @Test
    fun settingsAreLoadedBeforeTheyAreReadAndAPutSurvivesARestart() = runTest {
        val dir = tempDir()
        AppStore.open(dir, Lines()).putSetting("theme", "dark")
        // AppStoreSettings.open loads the stored values before returning, so the flow below
        // already holds "dark" without waiting for an emission.
        val settings = AppStoreSettings.open(AppStore.open(dir, Lines()))
        assertEquals("dark", settings.flow(AppSettings.theme).value)
        settings.put(AppSettings.theme, "light")
        // A fresh AppStore over the same directory reads "light", showing that put wrote through
        // to the database and not just to memory.
        assertEquals("light", AppStoreSettings.open(AppStore.open(dir, Lines())).flow(AppSettings.theme).value)
    }

    @Test
    fun anUnreadableDatabaseIsMovedAsideAndReportedAndOtherErrorsAreThrown() {
        val dir = tempDir()
        // The text is long enough to be read as a header and rejected, rather than being treated
        // as a new empty database.
        File(dir, "app.db").writeText("not a database, not at all, just text long enough to be read")
        val log = Lines()
        AppStore.open(dir, log).putSetting("k", "v")
        // The file is renamed to app.db.corrupt-<suffix>, and a new app.db is created in its
        // place, which is why the put succeeds.
        assertTrue(dir.list()!!.single { ".corrupt-" in it }.startsWith("app.db.corrupt-"))
        assertTrue(log.lines.single().startsWith("ERROR unreadable database moved to"))
        assertTrue("E92002 app.db is not a readable database" in log.lines.single())
        // SQLite drops sidecars it cannot use while opening, so the move of the ones left is shown on its own.
        val db = File(dir, "logs.db").apply { writeText("x") }
        listOf("-wal", "-shm").forEach { File(dir, "logs.db$it").writeText(it) }
        var opens = 0
        // Only the first open throws, so the retry after the move-aside succeeds. The SQLException
        // carries vendor code 11, which openDatabase handles by moving the files aside instead of
        // rethrowing.
        openDatabase(db, log) { if (opens++ == 0) throw SQLException("corrupt", null, 11) }
        // logs.db, logs.db-wal and logs.db-shm are each moved to their own .corrupt- name, giving
        // three.
        assertEquals(3, dir.list()!!.count { it.startsWith("logs.db.corrupt-") })
        val locked = tempDir().also { File(it, "app.db").mkdir() }
        // A directory named app.db fails with an error that is not treated as corruption. It is
        // rethrown, and the listing shows nothing was moved aside.
        assertFailsWith<SQLException> { AppStore.open(locked, log) }
        assertEquals(listOf("app.db"), locked.list()!!.toList())
    }

    @Test
    fun exportLogWritesTheGzippedLogWithTheLatestLines() = runTest {
        // This writes through the process-wide rootLogger, which exportLog reads from, and not
        // through a Lines instance.
        rootLogger.fork("startup-test").log(Logger.Level.INFO, "line for the export")
        val file = File(tempDir(), "out/eltavan-log.txt.gz")
        // The out/ directory does not exist yet, so exportLog has to create the parent directories
        // itself.
        exportLog(file)
        val text = GZIPInputStream(file.inputStream()).bufferedReader().readText()
        assertTrue(" INFO startup-test: line for the export" in text, text)
    }
}
