/*
 * Assembles the desktop offline-download pipeline from the app data directory, the shared player
 * media cache, the media store, cookies and player state. Two SQLite files under dataDir,
 * downloads.db and download-segments.db, back the download store and the segment index, and each
 * is opened through openDatabase. SABR requests go through a dedicated HTTP client that shares the
 * persistent cookie jar, and the YouTube engine is resolved lazily inside the spec resolver.
 * Finished downloads are passed to onDownloadCompleted along with the scanner, which is null when
 * ffmpeg is absent.
 */
package io.eltavan.desktop

import io.eltavan.download.DefaultDownloadStorage
import io.eltavan.download.DownloadService
import io.eltavan.download.DownloadStore
import io.eltavan.download.Ffmpeg
import io.eltavan.download.downloadDatabaseJdbcDriver
import io.eltavan.mediascanner.FfmpegMetadataExtractor
import io.eltavan.mediascanner.FileSystemDocumentsProvider
import io.eltavan.mediascanner.MediaScanner
import io.eltavan.mediastore.BetterMediaStore
import io.eltavan.player.Player
import io.eltavan.player.YtEngine
import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.ui.APP_HTTP_TIMEOUT
import io.eltavan.ui.YtEngineSabrSpecResolver
import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.SqlDelightSegmentIndex
import io.eltavan.ytmedia.cache.jvmSegmentDatabaseDriver
import kmpcommon.log.Logger
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kmphttp.KmpHttpClient
import kmphttp.RedirectOptions
import kmphttp.create
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.FileSystem
import okio.Path.Companion.toPath

/** The shared offline-download stack: optional ffmpeg + a DownloadStore at
 *  dataDir/downloads.db; the scanner is only wired when an executable ffmpeg
 *  is found. */
internal fun buildDownloadService(
    dataDir: File,
    playerCache: MediaCache,
    mediaStore: BetterMediaStore,
    cookies: PersistentCookieJar,
    ytEngine: Ref.ObjectRef<YtEngine?>,
    mediaProblem: NativeLoadProblem?,
    player: Player,
    settings: AppStoreSettings,
): DownloadService {
    // No executable ffmpeg -> no ffmpeg and no scanner for downloads.
    val ffmpegPath = resolveFfmpeg().also {
        // Only a warning is logged here: the service is still built, with ffmpeg and the scanner
        // both null.
        if (it == null) rootLogger.fork("ffmpeg").log(Logger.Level.WARN, "no executable ffmpeg found")
    }
    val ffmpeg = ffmpegPath?.let(::Ffmpeg)
    val downloadScanner = ffmpegPath?.let {
        // Metadata extraction reads files through the same ffmpeg path, which is why the scanner
        // depends on it.
        MediaScanner.create(
            store = mediaStore,
            documentsProvider = FileSystemDocumentsProvider(FileSystem.SYSTEM),
            metadataExtractor = FfmpegMetadataExtractor(FfmpegMetadataGetter(it)),
        )
    }
    val store = openDatabase(File(dataDir, "downloads.db"), rootLogger.fork("data-dir")) { file ->
        DownloadStore(
            driver = downloadDatabaseJdbcDriver("jdbc:sqlite:${file.absolutePath}"),
            logger = rootLogger,
        )
    }

    // HTTP client for SABR requests: shared cookie jar, redirects not followed.
    val sabrClient = KmpHttpClient.create {
        defaultExecuteTimeout = APP_HTTP_TIMEOUT
        logger = rootLogger.fork("kmphttp")
        cookieJar = cookies
        defaultRedirectOptions = RedirectOptions(false, false)
    }
    val sabrSpecResolver = YtEngineSabrSpecResolver {
        // The web player needs the media library; without it there is nothing to resolve with.
        mediaProblem?.let { throw IllegalStateException(it.message) }
        // This runs on each resolver call, not at build time, so a media load problem surfaces as
        // an IllegalStateException only when a download actually needs a spec.
        resolveYtEngine(ytEngine, player)
    }
    // The segment index lives in its own database file, separate from downloads.db, and is given
    // System.currentTimeMillis as its wall clock.
    val segmentIndex = openDatabase(File(dataDir, "download-segments.db"), rootLogger.fork("data-dir")) {
        SqlDelightSegmentIndex(
            driver = jvmSegmentDatabaseDriver("jdbc:sqlite:${it.absolutePath}"),
            nowWallClockMs = System::currentTimeMillis,
        )
    }
    // The SupervisorJob keeps one failed child coroutine from cancelling the scope's other jobs.
    // The settings lambda re-reads the download folder from settings each time it is invoked.
    return DownloadService(
        store = store,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        nowWallClockMs = System::currentTimeMillis,
        sabrSpecResolver = sabrSpecResolver,
        httpClient = sabrClient,
        userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/151.0.0.0 Safari/537.36",
        ffmpeg = ffmpeg,
        storage = DefaultDownloadStorage(
            fileSystem = FileSystem.SYSTEM,
            baseDirectory = File(dataDir, "download-work").absolutePath.toPath(),
        ),
        segmentCache = playerCache,
        segmentIndex = segmentIndex,
        logger = rootLogger,
        settings = { downloadFolderPath(settings) },
        scanHook = { task, result -> onDownloadCompleted(mediaStore, settings, downloadScanner, task, result) },
        sabrResolver = sabrSpecResolver::resolverFunction,
    )
}
