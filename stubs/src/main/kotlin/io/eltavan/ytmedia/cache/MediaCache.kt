/**
 * Stand-in for the app's module io.eltavan.ytmedia.cache, which this source release lacks: the web
 * player's media cache (blob files plus SQLite indexes). Only its storage is set up here; the web
 * player that fills it is not in this build.
 */
package io.eltavan.ytmedia.cache

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.mediastore.exec
import kmpcommon.log.Logger
import okio.FileSystem
import okio.Path

fun jvmSegmentDatabaseDriver(url: String): SqlDriver = JdbcSqliteDriver(url)

class SqlDelightBlobIndex(driver: SqlDriver, val nowWallClockMs: () -> Long) {
    init {
        driver.exec("CREATE TABLE IF NOT EXISTS blob_index(key TEXT PRIMARY KEY, size INTEGER NOT NULL, last_used INTEGER NOT NULL)")
    }
}

class SqlDelightSegmentIndex(driver: SqlDriver, val nowWallClockMs: () -> Long) {
    init {
        driver.exec(
            "CREATE TABLE IF NOT EXISTS segment_index(media TEXT NOT NULL, start INTEGER NOT NULL, length INTEGER NOT NULL, " +
                "stored_at INTEGER NOT NULL, PRIMARY KEY(media, start))",
        )
    }
}

class SqlDelightCacheStats(driver: SqlDriver) {
    init {
        driver.exec("CREATE TABLE IF NOT EXISTS cache_stats(name TEXT PRIMARY KEY, value INTEGER NOT NULL)")
    }
}

class DiskMediaBlobCache(val rootDir: Path, val fileSystem: FileSystem, val index: SqlDelightBlobIndex, val log: Logger) {
    init {
        fileSystem.createDirectories(rootDir)
    }
}

class MediaCache(val blobCache: DiskMediaBlobCache, val fragmentIndex: SqlDelightSegmentIndex, val stats: SqlDelightCacheStats)
