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
import io.eltavan.settings.FileSettingsStore
import io.eltavan.ui.APP_HTTP_TIMEOUT
import io.eltavan.ui.YtEngineSabrSpecResolver
import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.SqlDelightSegmentIndex
import io.eltavan.ytmedia.cache.jvmSegmentDatabaseDriver
import java.io.File
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kmphttp.KmpHttpClient
import kmphttp.RedirectOptions
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okio.FileSystem
import okio.toPath

/**
 * Builds the download service with its store, SABR client, segment index and storage.
 */
internal fun buildDownloadService(
    dataDir: File,
    playerCache: MediaCache,
    mediaStore: BetterMediaStore,
    cookies: PersistentCookieJar,
    ytEngine: Ref.ObjectRef<YtEngine?>,
    player: Player,
    settings: FileSettingsStore,
): DownloadService {
    // When no ffmpeg binary is found, both ffmpeg and downloadScanner stay null and are passed to
    // DownloadService as null.
    val ffmpegPath = resolveFfmpeg()
    val ffmpeg = ffmpegPath?.let { Ffmpeg(it) }
    val downloadScanner =
        ffmpegPath?.let {
            // The scanner reads metadata with the same ffmpeg binary that processes the downloads.
            MediaScanner.create(
                mediaStore,
                FileSystemDocumentsProvider(FileSystem.SYSTEM),
                FfmpegMetadataExtractor(FfmpegMetadataGetter(it)),
            )
        }
    // Download records live in downloads.db, a separate file from the segment index database under
    // the same dataDir.
    val downloadStore =
        DownloadStore(
            downloadDatabaseJdbcDriver("jdbc:sqlite:${File(dataDir, "downloads.db").absolutePath}"),
            rootLogger,
        )
    // Dedicated client for SABR downloads; redirects are not followed.
    val sabrClient =
        KmpHttpClient.create {
            defaultExecuteTimeout = APP_HTTP_TIMEOUT
            logger = rootLogger.fork("kmphttp")
            cookieJar = cookies
            defaultRedirectOptions = RedirectOptions(false, false)
        }
    // This one resolver serves both as the media info fetcher and as the engine health check.
    val resolver = YtEngineSabrSpecResolver(ytEngineResolver(ytEngine, player))
    // Tracks the segments already stored for downloads.
    val segmentIndexDatabase = File(dataDir, "download-segments.db")
    // The index takes its timestamps as epoch milliseconds from the wall clock, the same source as
    // the service clock.
    val segmentIndex =
        SqlDelightSegmentIndex(
            jvmSegmentDatabaseDriver("jdbc:sqlite:${segmentIndexDatabase.absolutePath}"),
            { System.currentTimeMillis() },
        )
    // The user agent matches the one the local media proxy sends. progressiveCache is the player's
    // own cache, shared with playback.
    return DownloadService(
        store = downloadStore,
        // SupervisorJob keeps one failing child job from cancelling the others.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        clock = { System.currentTimeMillis() },
        mediaInfoFetcher = resolver,
        sabrClient = sabrClient,
        userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Safari/537.36",
        ffmpegRunner = ffmpeg,
        storage = DefaultDownloadStorage(FileSystem.SYSTEM, File(dataDir, "download-work").absolutePath.toPath()),
        progressiveCache = playerCache,
        segmentIndex = segmentIndex,
        logger = rootLogger,
        settings = downloadSettingsLambda(settings),
        mediaStore = downloadMediaLambda(mediaStore, settings, downloadScanner),
        ytEngineHealthCheck = resolver::resolve,
    )
}
