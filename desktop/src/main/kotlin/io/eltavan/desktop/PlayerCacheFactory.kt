package io.eltavan.desktop

import app.cash.sqldelight.db.SqlDriver
import io.eltavan.ytmedia.cache.DiskMediaBlobCache
import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.SqlDelightBlobIndex
import io.eltavan.ytmedia.cache.SqlDelightCacheStats
import io.eltavan.ytmedia.cache.SqlDelightSegmentIndex
import io.eltavan.ytmedia.cache.jvmSegmentDatabaseDriver
import java.io.File
import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * The persistent player cache under `<dataDir>/player-cache`. One database
 * (`cache-index.db`) holds the blob index, the segment index and the stats.
 */
internal suspend fun createPlayerCache(dataDir: File): MediaCache {
    // mkdirs returns false when the directory already exists. The result is ignored, so an
    // existing cache directory is simply reused.
    val root = File(dataDir, "player-cache").also { it.mkdirs() }
    // One shared driver for all three indices.
    val dbPath = File(root, "cache-index.db").absolutePath
    // The absolute path keeps the SQLite file location independent of the working directory.
    val driver: SqlDriver = jvmSegmentDatabaseDriver("jdbc:sqlite:$dbPath")
    // Blob files share the root directory with cache-index.db. Both indices stamp entries with
    // wall-clock milliseconds, so changing the system clock shifts their recorded times.
    return MediaCache(
        blobCache = DiskMediaBlobCache(
            rootDir = root.absolutePath.toPath(),
            fileSystem = FileSystem.SYSTEM,
            index = SqlDelightBlobIndex(driver) { System.currentTimeMillis() },
            log = rootLogger.fork("player-cache"),
        ),
        fragmentIndex = SqlDelightSegmentIndex(driver, { System.currentTimeMillis() }),
        stats = SqlDelightCacheStats(driver),
    )
}
