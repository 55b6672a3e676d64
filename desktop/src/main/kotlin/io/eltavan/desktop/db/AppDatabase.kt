/*
 * Defines the app's SQLite storage by hand on SQLDelight's runtime. Schema creates two key-value
 * tables; SettingQueries reads and writes text settings, and SecretQueries reads and writes byte
 * blobs by name. Every write goes through one private helper that binds its arguments and then
 * notifies listeners on its table, so live Query objects re-run after any put, putIfAbsent or
 * delete. Statement ids in the 1000s belong to setting and those in the 2000s to secret, and the
 * driver uses them to identify statements.
 */
package io.eltavan.desktop.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/** `app.db`: settings and secret blobs, written by hand on SQLDelight's runtime (no generator runs). */
class AppDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    val settingQueries: SettingQueries = SettingQueries(driver)
    val secretQueries: SecretQueries = SecretQueries(driver)

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>> = object : SqlSchema<QueryResult.Value<Unit>> {
            override val version: Long = 1

            override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
                // Both tables use their name column as the primary key. That is what lets INSERT
                // OR REPLACE overwrite an existing row and INSERT OR IGNORE keep it.
                driver.execute(null, "CREATE TABLE setting(key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)", 0)
                driver.execute(null, "CREATE TABLE secret(name TEXT PRIMARY KEY NOT NULL, value BLOB NOT NULL)", 0)
                return QueryResult.Unit
            }

            // Version 1 is the first: nothing to migrate yet.
            override fun migrate(
                driver: SqlDriver,
                oldVersion: Long,
                newVersion: Long,
                vararg callbacks: AfterVersion,
            ): QueryResult.Value<Unit> = QueryResult.Unit
        }
    }
}

/** One row of `setting`. */
data class Setting(val key: String, val value_: String)

class SettingQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Reads every setting in one query. The !! operators hold because both columns are NOT NULL.
     */
    fun selectAll(): Query<Setting> =
        Query(1_001, arrayOf("setting"), driver, "SELECT key, value FROM setting") { c ->
            Setting(c.getString(0)!!, c.getString(1)!!)
        }

    /**
     * Replaces any existing value for key, whereas putIfAbsent below leaves an existing value
     * untouched.
     */
    fun put(key: String, value: String) = write(1_002, "INSERT OR REPLACE INTO setting(key, value) VALUES (?, ?)", key, value)

    fun putIfAbsent(key: String, value: String) = write(1_003, "INSERT OR IGNORE INTO setting(key, value) VALUES (?, ?)", key, value)

    fun remove(key: String) = write(1_004, "DELETE FROM setting WHERE key = ?", key)

    private fun write(id: Int, sql: String, vararg args: String) {
        // Arguments bind by position from index 0, so the order of the vararg must match the
        // placeholders. For example, put binds key to 0 and value to 1.
        driver.execute(id, sql, args.size) { args.forEachIndexed(::bindString) }
        // Listeners on the setting table are notified after every write, even when no row changed,
        // such as putIfAbsent on an existing key.
        notifyQueries(id) { emit -> emit("setting") }
    }
}

class SecretQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * The non-null mapping holds because value is NOT NULL. A missing name yields no row rather
     * than a null.
     */
    fun select(name: String): Query<ByteArray> = SelectQuery(name) { c -> c.getBytes(0)!! }

    fun put(name: String, value: ByteArray) = write(2_002, "INSERT OR REPLACE INTO secret(name, value) VALUES (?, ?)", name, value)

    fun putIfAbsent(name: String, value: ByteArray) = write(2_003, "INSERT OR IGNORE INTO secret(name, value) VALUES (?, ?)", name, value)

    /**
     * Passing null binds only the name, matching the single placeholder of the DELETE.
     */
    fun delete(name: String) = write(2_004, "DELETE FROM secret WHERE name = ?", name, null)

    private fun write(id: Int, sql: String, name: String, value: ByteArray?) {
        // The parameter count follows value: 1 for delete, 2 for the inserts.
        driver.execute(id, sql, if (value == null) 1 else 2) {
            bindString(0, name)
            if (value != null) bindBytes(1, value)
        }
        notifyQueries(id) { emit -> emit("secret") }
    }

    /**
     * A custom Query because the result depends on a bound name. It listens on the whole secret
     * table, so any secret write re-runs every live select.
     */
    private inner class SelectQuery<T : Any>(private val name: String, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
        override fun addListener(listener: Listener) = driver.addListener("secret", listener = listener)

        override fun removeListener(listener: Listener) = driver.removeListener("secret", listener = listener)

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(2_001, "SELECT value FROM secret WHERE name = ?", mapper, 1) { bindString(0, name) }
    }
}
