/**
 * Stand-in for the app's module io.eltavan.mediastore, which this source release lacks: the local
 * library (folders, items, favourites, keep-offline flags, playlists) kept in SQLite.
 */
package io.eltavan.mediastore

import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.mediastore.model.Bucket
import io.eltavan.mediastore.model.BucketDraft
import io.eltavan.mediastore.model.MediaStoreItem
import io.eltavan.mediastore.model.Playlist
import io.eltavan.remoteconfig.Json
import java.io.File
import kmpcommon.uri.Uri
import kmpcommon.uri.filePath

class BetterMediaStore(private val db: SqlDriver) {
    init {
        db.exec("CREATE TABLE IF NOT EXISTS bucket(uri TEXT PRIMARY KEY, name TEXT NOT NULL, parent TEXT)")
        db.exec(
            "CREATE TABLE IF NOT EXISTS item(uri TEXT PRIMARY KEY, path TEXT, title TEXT NOT NULL, artist TEXT, " +
                "album TEXT, duration_ms INTEGER NOT NULL, size INTEGER NOT NULL, mtime INTEGER NOT NULL, " +
                "favorite INTEGER NOT NULL DEFAULT 0, keep_offline INTEGER NOT NULL DEFAULT 0)",
        )
        db.exec("CREATE TABLE IF NOT EXISTS playlist(name TEXT PRIMARY KEY)")
        db.exec("CREATE TABLE IF NOT EXISTS playlist_item(playlist TEXT NOT NULL, uri TEXT NOT NULL, pos INTEGER NOT NULL, PRIMARY KEY(playlist, uri))")
    }

    fun upsertBucket(draft: BucketDraft) {
        db.exec(
            "INSERT INTO bucket(uri, name, parent) VALUES(?, ?, ?) ON CONFLICT(uri) DO UPDATE SET name = excluded.name, parent = excluded.parent",
            draft.uri.toString(), draft.name, draft.parent?.toString(),
        )
    }

    /** Folders whose parent is [parent]; null gives the top-level library folders. */
    fun childBuckets(parent: Uri?): List<Bucket> =
        db.rows("SELECT uri, name, parent FROM bucket WHERE parent IS ? ORDER BY name", parent?.toString()) {
            Bucket(Uri.parse(it.getString(0)!!), it.getString(1)!!, it.getString(2)?.let(Uri::parse))
        }

    /** Items whose title, artist or album contain [query]; all items when it is blank. */
    fun search(query: String): List<MediaStoreItem> {
        val like = "%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        return db.rows(
            "SELECT $COLS FROM item WHERE title LIKE ?1 ESCAPE '\\' OR artist LIKE ?1 ESCAPE '\\' OR album LIKE ?1 ESCAPE '\\' " +
                "ORDER BY artist COLLATE NOCASE, album COLLATE NOCASE, title COLLATE NOCASE",
            like, map = ::toItem,
        )
    }

    fun item(uri: Uri): MediaStoreItem? = db.rows("SELECT $COLS FROM item WHERE uri = ?", uri.toString(), map = ::toItem).firstOrNull()

    /** Items stored under the folder [root] (or the item [root] itself). */
    fun itemsUnder(root: Uri): List<MediaStoreItem> {
        val dir = pathOf(root) ?: return listOfNotNull(item(root))
        val prefix = dir.trimEnd('/', File.separatorChar) + File.separator
        return db.rows("SELECT $COLS FROM item WHERE path = ? OR substr(path, 1, length(?)) = ?", dir, prefix, prefix, map = ::toItem)
    }

    /** Adds or refreshes an item from a scan; the user's favourite and keep-offline flags are kept. */
    fun upsertItem(item: MediaStoreItem) {
        db.exec(
            "INSERT INTO item(uri, path, title, artist, album, duration_ms, size, mtime, favorite, keep_offline) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(uri) DO UPDATE SET path = excluded.path, title = excluded.title, " +
                "artist = excluded.artist, album = excluded.album, duration_ms = excluded.duration_ms, size = excluded.size, mtime = excluded.mtime",
            item.uri.toString(), pathOf(item.uri), item.title, item.artist, item.album, item.durationMs,
            item.sizeBytes, item.modifiedMs, item.favorite, item.keepOffline,
        )
    }

    fun deleteItem(uri: Uri) {
        db.exec("DELETE FROM item WHERE uri = ?", uri.toString())
    }

    fun setFavorite(uri: Uri, favorite: Boolean) {
        db.exec("UPDATE item SET favorite = ? WHERE uri = ?", favorite, uri.toString())
    }

    /** Flips the favourite flag; returns the new value (false for an unknown item). */
    fun toggleFavorite(uri: Uri): Boolean {
        db.exec("UPDATE item SET favorite = 1 - favorite WHERE uri = ?", uri.toString())
        return item(uri)?.favorite ?: false
    }

    /** Flips the keep-offline flag; returns the new value (false for an unknown item). */
    fun toggleKeepOffline(uri: Uri): Boolean {
        db.exec("UPDATE item SET keep_offline = 1 - keep_offline WHERE uri = ?", uri.toString())
        return item(uri)?.keepOffline ?: false
    }

    /** Appends [uri] to the playlist [name], creating the playlist; an item already there stays where it is. */
    fun addToPlaylist(name: String, uri: Uri) {
        db.exec("INSERT OR IGNORE INTO playlist(name) VALUES(?)", name)
        db.exec(
            "INSERT OR IGNORE INTO playlist_item(playlist, uri, pos) VALUES(?, ?, (SELECT coalesce(max(pos), 0) + 1 FROM playlist_item WHERE playlist = ?))",
            name, uri.toString(), name,
        )
    }

    fun removeFromPlaylist(name: String, uri: Uri) {
        db.exec("DELETE FROM playlist_item WHERE playlist = ? AND uri = ?", name, uri.toString())
    }

    /** Every playlist with the items of it that are in the library, in playlist order. */
    fun playlists(): List<Playlist> = db.rows("SELECT name FROM playlist ORDER BY name COLLATE NOCASE") { it.getString(0)!! }.map { name ->
        Playlist(name, db.rows("SELECT $COLS FROM playlist_item JOIN item USING(uri) WHERE playlist = ? ORDER BY pos", name, map = ::toItem))
    }

    /** All playlists (names and item URIs) as JSON text, for a backup file. */
    fun exportPlaylists(): String = Json.write(
        mapOf(
            "playlists" to db.rows("SELECT name FROM playlist ORDER BY name") { it.getString(0)!! }.map { name ->
                mapOf("name" to name, "items" to db.rows("SELECT uri FROM playlist_item WHERE playlist = ? ORDER BY pos", name) { it.getString(0)!! })
            },
        ),
    )

    /** Adds the playlists of a backup made by [exportPlaylists]; returns how many playlists it held. */
    fun importPlaylists(json: String): Int {
        val lists = (Json.parse(json) as? Map<*, *>)?.get("playlists") as? List<*> ?: throw IllegalArgumentException("not a playlist backup")
        lists.forEach { p ->
            p as? Map<*, *> ?: throw IllegalArgumentException("not a playlist")
            val name = p["name"] as? String ?: throw IllegalArgumentException("playlist without a name")
            db.exec("INSERT OR IGNORE INTO playlist(name) VALUES(?)", name)
            (p["items"] as? List<*>).orEmpty().filterIsInstance<String>().forEach { addToPlaylist(name, Uri.parse(it)) }
        }
        return lists.size
    }

    private fun toItem(c: SqlCursor) = MediaStoreItem(
        uri = Uri.parse(c.getString(0)!!), title = c.getString(1)!!, artist = c.getString(2), album = c.getString(3),
        durationMs = c.getLong(4)!!, sizeBytes = c.getLong(5)!!, modifiedMs = c.getLong(6)!!,
        favorite = c.getLong(7) == 1L, keepOffline = c.getLong(8) == 1L,
    )

    private fun pathOf(uri: Uri): String? = if (uri.scheme == "file") uri.filePath() else null

    companion object {
        private const val COLS = "uri, title, artist, album, duration_ms, size, mtime, favorite, keep_offline"

        /** Opens (or creates) the library database [file]; an unreadable file throws the driver's SQLite error. */
        fun open(file: File): BetterMediaStore {
            file.parentFile?.mkdirs()
            return BetterMediaStore(JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}"))
        }
    }
}
