/*
 * Builds a complete AppGraph for UI and desktop tests from real implementations. All the
 * SQLDelight-backed stores share one in-memory SQLite driver, and every disk cache shares one temp
 * directory. Callbacks and optional services are filled with no-op lambdas, empty strings, zeros
 * or nulls, so the graph makes no outside calls unless a test drives it there. The AppGraph and
 * DownloadService constructors take their arguments by position, so the order here must follow
 * their parameter lists exactly.
 */
package io.eltavan.desktop

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.eltavan.download.DefaultDownloadStorage
import io.eltavan.download.DownloadService
import io.eltavan.download.DownloadStore
import io.eltavan.dynamicengine.CacheStore
import io.eltavan.dynamicengine.DefaultJsSourceProvider
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.imageloader.DiskScaledImageCache
import io.eltavan.imageloader.DiskVariantIndex
import io.eltavan.imageloader.ImageLoader
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.player.PlaybackEngine
import io.eltavan.player.PlayerEngines
import io.eltavan.player.YtEngine
import io.eltavan.player.createPlayer
import io.eltavan.remoteconfig.RemoteConfigData
import io.eltavan.remoteconfig.RunningBundles
import io.eltavan.remoteconfig.StatUsage
import io.eltavan.settings.StringBackedSettingsStore
import io.eltavan.ui.AppGraph
import io.eltavan.ui.FileRenaming
import io.eltavan.ui.playhistory.PlayHistoryStore
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.error_generic
import io.eltavan.ui.sponsorblock.SqliteSponsorBlockStore
import io.eltavan.ytmedia.cache.DiskMediaBlobCache
import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.SqlDelightBlobIndex
import io.eltavan.ytmedia.cache.SqlDelightCacheStats
import io.eltavan.ytmedia.cache.SqlDelightSegmentIndex
import java.nio.file.Files
import kmphttp.KmpHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** An AppGraph over the stand-ins, in memory and a temp dir, with a real player. */
internal fun testGraph(): AppGraph {
    val log = rootLogger
    // A single in-memory driver: every store below sees the same database, and that database lives
    // only as long as this driver.
    val db = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    val fs = FileSystem.SYSTEM
    // This one temp directory holds the media blob cache, JS sources, scaled images and their
    // variant index, downloads and the stats queue under "q".
    val dir = Files.createTempDirectory("graph").toOkioPath()
    // A plain Job that nothing here cancels. Coroutines launched by DynamicEngineManager,
    // DownloadService or StatUsage keep running after the graph is dropped.
    val scope = CoroutineScope(Job())
    val http = OkHttpClient()
    // MediaCache combines disk blobs, a segment index and stats over the shared driver. The same
    // instance is passed to DownloadService and to the graph, so downloads and playback share one
    // cache.
    val cache = MediaCache(DiskMediaBlobCache(dir, fs, SqlDelightBlobIndex(db) { 0 }, log), SqlDelightSegmentIndex(db) { 0 }, SqlDelightCacheStats(db))
    val js = DefaultJsSourceProvider(http, { null }, "", "", 0, { "" }, fs, dir, { 0 }, log, Dispatchers.IO)
    // persist and erase do nothing, so settings written through this store never reach disk.
    val settings = object : StringBackedSettingsStore() {
        override suspend fun persist(key: String, value: String) {}
        override suspend fun erase(key: String) {}
    }
    // The player's engines are objects with no overrides, which compiles only because every
    // PlaybackEngine and YtEngine member has a default.
    return AppGraph(
        DynamicEngineManager(http, http, js, CacheStore(db), CookieJar.NO_COOKIES, { emptyList() }, MutableStateFlow(null), RunningBundles(0, 0), scope, log),
        createPlayer(PlayerEngines({ object : PlaybackEngine {} }, { object : YtEngine {} })),
        BetterMediaStore(db), PlayHistoryStore(db), false, { emptyList() }, { null }, { false }, { _, _ -> }, {}, { _, _, _ -> }, { _, _ -> },
        Res.string.error_generic, object : FileRenaming { override fun safeFileName(name: String) = name }, "", "", 0, RunningBundles(0, 0),
        ImageLoader(emptyList(), DiskScaledImageCache(fs, dir), log, 0, DiskVariantIndex(fs, dir)), log, settings, false, null, null,
        DownloadService(DownloadStore(db, log), scope, { 0 }, null, KmpHttpClient.create {}, "", null, DefaultDownloadStorage(fs, dir), cache, SqlDelightSegmentIndex(db) { 0 }, log, { "" }, { _, _ -> }, null),
        null, "", null, null, null, MutableStateFlow(RemoteConfigData()), StatUsage(null, { false }, dir / "q", fs, scope, { 0 }, log), null,
        MutableStateFlow(false), cache, SqliteSponsorBlockStore(db), {},
    )
}
