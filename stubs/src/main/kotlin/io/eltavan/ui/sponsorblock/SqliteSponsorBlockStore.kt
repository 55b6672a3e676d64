/**
 * Stand-in for the SponsorBlock segment store of the app's shared UI module io.eltavan.ui, which this
 * source release lacks: its SQLite database, opened (and its table made) on construction.
 */
package io.eltavan.ui.sponsorblock

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

fun sponsorBlockJdbcDriver(path: String): SqlDriver = JdbcSqliteDriver("jdbc:sqlite:$path")

class SqliteSponsorBlockStore(driver: SqlDriver) {
    init {
        driver.execute(
            null,
            "CREATE TABLE IF NOT EXISTS segment(video_id TEXT NOT NULL, start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL, category TEXT NOT NULL, PRIMARY KEY(video_id, start_ms))",
            0,
        )
    }
}
