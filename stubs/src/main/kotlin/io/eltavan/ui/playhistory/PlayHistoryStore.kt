/**
 * Stand-in for the play history store of the app's shared UI module io.eltavan.ui, which this source
 * release lacks: the items played, kept in SQLite.
 */
package io.eltavan.ui.playhistory

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

fun playHistoryJdbcDriver(path: String): SqlDriver = JdbcSqliteDriver("jdbc:sqlite:$path")

/** Creates its table on construction, so an unreadable database file throws here. */
class PlayHistoryStore(private val driver: SqlDriver) {
    init {
        driver.execute(null, "CREATE TABLE IF NOT EXISTS play_history(uri TEXT PRIMARY KEY, title TEXT NOT NULL, played_at INTEGER NOT NULL)", 0)
    }

    /** Records that [uri] was played now; a replay moves it to the top. */
    fun record(uri: String, title: String, playedAtMs: Long = System.currentTimeMillis()) {
        driver.execute(null, "INSERT OR REPLACE INTO play_history(uri, title, played_at) VALUES(?, ?, ?)", 3) {
            bindString(0, uri)
            bindString(1, title)
            bindLong(2, playedAtMs)
        }
    }
}
