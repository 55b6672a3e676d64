package io.eltavan.desktop

import androidx.compose.runtime.Composable
import io.eltavan.desktop.media.connectMediaSession
import io.eltavan.desktop.update.DesktopAppUpdates
import io.eltavan.desktop.update.UpdateService
import io.eltavan.desktop.update.desktopArch
import io.eltavan.desktop.update.desktopPlatformKey
import io.eltavan.desktop.update.installerFor
import io.eltavan.dynamicengine.DefaultJsSourceProvider
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.imageloader.DiskScaledImageCache
import io.eltavan.imageloader.DiskVariantIndex
import io.eltavan.imageloader.ImageLoader
import io.eltavan.imageloader.ImageSourceCache
import io.eltavan.imageloader.defaultMemoryCacheBudget
import io.eltavan.imageloader.fileFetcher
import io.eltavan.imageloader.networkFetcher
import io.eltavan.logstore.LogStore
import io.eltavan.mse.MseVideoSurface
import io.eltavan.remoteconfig.HttpApiService
import io.eltavan.remoteconfig.RemoteConfig
import io.eltavan.remoteconfig.RunningBundles
import io.eltavan.remoteconfig.StatUsage
import io.eltavan.settings.AppSettings
import io.eltavan.settings.anonymousDeviceId
import io.eltavan.settings.flow
import io.eltavan.telemetry.bindErrorPolicy
import io.eltavan.telemetry.bindSentryTags
import io.eltavan.telemetry.installErrorLogs
import io.eltavan.ui.AppGraph
import io.eltavan.ui.AppHttpClients
import io.eltavan.ui.bundleConfig
import io.eltavan.ui.loaderYoutubeArt
import io.eltavan.ui.mediaStoreArtFetcher
import kmpcommon.log.Logger
import kmpffmpeg.metadata.FfmpegMetadataGetter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path.Companion.toPath
import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal lateinit var logStore: LogStore
internal lateinit var rootLogger: Logger
/**
 * One buffered slot lets tryEmit from the media session return without suspending; a second
 * request while one is still unconsumed is dropped, and both ask for the same thing.
 */
internal val showWindowRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
private lateinit var captureFeedbackReportAction: suspend (source: String, message: String) -> Unit

/**
 * Builds the [AppGraph] for the desktop app: HTTP clients, remote config and stats, the dynamic
 * engine, the local media store, image loading, the player, downloads and updates.
 */
suspend fun buildGraph(
    settings: AppStoreSettings,
    session: CookieSession,
    mediaProblem: NativeLoadProblem,
    beforeRelaunch: () -> Unit,
): AppGraph {
    // Every persistent file below lives under dataDir, so it is created first; an existing
    // directory is left as is.
    val dataDir = eltavanDataDir().apply { mkdirs() }
    val cookies = session.jar

    // Caches sit under the session cache root, while persistent stores use dataDir.
    val http = AppHttpClients(File(session.cacheRoot, "http-cache").absolutePath.toPath(), log = rootLogger)

    val deviceId = anonymousDeviceId(settings)
    // Reported bundle versions never fall below the bundled floors, so a first run with no stored
    // value reports 105 and 155.
    val runningBundles = RunningBundles(
        engineJs = settings.flow(AppSettings.lastLoadedEngineJsVer).value.coerceAtLeast(105),
        playerJs = settings.flow(AppSettings.lastLoadedPlayerJsVer).value.coerceAtLeast(155),
    )
    // SupervisorJob keeps one failing child, such as the refresh loop or the stats queue, from
    // cancelling the others sharing this scope.
    val remoteConfigScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // api is null when the base URL is blank; remote config, stats and the graph all receive that
    // null.
    val api = "https://api.example".takeIf { it.isNotBlank() }?.let { baseUrl ->
        val apiHttpClient = http.engine.newBuilder().apply { setCookieJar(cookies) }.build()
        // A missing os.version property is sent as an empty string.
        val osVersion = System.getProperty("os.version").orEmpty()
        HttpApiService(
            context = apiHttpClient,
            os = desktopOsKey(), osVer = osVersion, appVer = 36, appVerName = "1.4.1",
            deviceId = deviceId, baseUrl = baseUrl, nowMillis = { System.currentTimeMillis() },
            deviceType = desktopArch(), runningBundles = runningBundles,
        )
    }
    val remoteConfig = RemoteConfig(
        api = api, remoteConfigFile = File(dataDir, "remote-config.json").absolutePath.toPath(),
        fs = FileSystem.SYSTEM, scope = remoteConfigScope, nowMillis = { System.currentTimeMillis() },
        log = rootLogger.fork("remote-config"),
    )
    remoteConfig.checkUpdate()
    installErrorLogs(logStore, remoteConfig, 36)
    bindErrorPolicy(remoteConfigScope, remoteConfig, rootLogger.fork("error-policy"))
    bindSentryTags(remoteConfigScope, remoteConfig)
    // The startup check above covers time zero, so each pass waits first; the interval is read
    // again every pass, so a new config changes the next wait. The loop ends only when the scope
    // is cancelled.
    remoteConfigScope.launch {
        while (true) {
            delay(remoteConfig.getRefreshIntervalMillis())
            remoteConfig.checkUpdate()
        }
    }

    val statUsage = StatUsage(
        api = api,
        gate = { settings.flow(AppSettings.stats).value },
        queueFile = File(dataDir, "stat-queue.json").absolutePath.toPath(),
        fs = FileSystem.SYSTEM, scope = remoteConfigScope,
        nowMillis = { System.currentTimeMillis() },
        log = rootLogger.fork("stats"),
    ).also { it.onAppStart() }

    val engineSourceProvider = DefaultJsSourceProvider(
        baseHttpClient = http.engine,
        config = bundleConfig(remoteConfig, remoteConfig.engineJs),
        jsKeyPrefix = "engine",
        nativeKeyPrefix = "",
        appVerCode = 105L,
        external = engineSourceFetch(),
        fs = FileSystem.SYSTEM,
        baseDir = File(dataDir, "engine-js").absolutePath.toPath(),
        nowMillis = { System.currentTimeMillis() },
        log = rootLogger,
        ioDispatcher = Dispatchers.IO,
    )
    val engineCacheDir = File(session.cacheRoot, "engine-cache")
    val engineCacheStore = openDatabase(
        File(engineCacheDir, "engine-cache.db"),
        rootLogger.fork("data-dir"),
    ) { file -> engineCacheFile(engineCacheDir, file) }
    // Construction runs on the IO dispatcher instead of the caller's thread.
    val engine = withContext(Dispatchers.IO) {
        DynamicEngineManager(
            httpClient = http.engine,
            nativeIo = http.nativeIo,
            jsSourceLoader = engineSourceProvider,
            localStore = engineCacheStore,
            cookieJar = cookies,
            pipedApiHostProvider = {
                settings.flow(AppSettings.pipedApiHosts).value.lines()
                    .map { it.trim().removeSuffix("/") }
            },
            ytTextCodec = remoteConfig.ytTextCodec,
            runningBundles = runningBundles,
            scope = remoteConfigScope,
            log = rootLogger,
        )
    }
    engine.start()

    val mediaStoreRepository = withContext(Dispatchers.IO) {
        mediaStoreInit(dataDir)
    }

    val baseImageFetcher = networkFetcher(
        engine = http.image,
        fs = FileSystem.SYSTEM,
        byteCacheDir = File(dataDir, "image-source-cache").absolutePath.toPath(),
    )
    // The YouTube art source reads the loader it belongs to; it is filled in once the loader is built.
    var loaderRef: ImageLoader? = null
    // Without a resolved ffmpeg the local-art fetcher is null and filterNotNull drops it, leaving
    // the network and file fetchers.
    val imageLoader = ImageLoader(
        fetchers = listOf(
            baseImageFetcher, fileFetcher(),
            resolveFfmpeg()?.let { ffmpeg ->
                mediaStoreArtFetcher(
                    art = FfmpegMetadataGetter(ffmpeg),
                    repository = mediaStoreRepository,
                    youtubeArt = loaderYoutubeArt { checkNotNull(loaderRef) },
                    log = rootLogger.fork("local-art"),
                    cache = ImageSourceCache(
                        fs = FileSystem.SYSTEM,
                        dir = File(dataDir, "image-cover-cache").absolutePath.toPath(),
                        maxSizeBytes = 64L * 1024 * 1024,
                    ),
                    versionTag = "36",
                )
            },
        ).filterNotNull(),
        scaledCache = DiskScaledImageCache(
            fs = FileSystem.SYSTEM,
            dir = File(dataDir, "image-scaled-cache").absolutePath.toPath(),
        ),
        log = rootLogger,
        memoryBudget = defaultMemoryCacheBudget(),
        variantIndex = DiskVariantIndex(
            fs = FileSystem.SYSTEM,
            dir = File(dataDir, "image-variants").absolutePath.toPath(),
        ),
    ).also { loaderRef = it }
    val mseVideoSurface = MseVideoSurface(getVideoSurface())

    val playerCache = withContext(Dispatchers.IO) {
        playerCacheInit(dataDir)
    }

    val mediaProxy = withContext(Dispatchers.IO) {
        mediaProxyInit(playerCache, cookies, remoteConfig)
    }

    // Starts empty and is handed to both the player and the download service, so both work through
    // the same reference.
    val ytPlaybackRunner = AtomicReference<YtPlaybackRunner?>()

    // The player is built on the Main dispatcher.
    val player = withContext(Dispatchers.Main) {
        playerInit(
            mediaProblem = mediaProblem,
            scope = remoteConfigScope,
            http = http,
            engineCacheStore = engineCacheStore,
            cookies = cookies,
            settings = settings,
            mseVideoSurface = mseVideoSurface,
            engine = engine,
            mediaProxy = mediaProxy,
            remoteConfig = remoteConfig,
            dataDir = dataDir,
            runningBundles = runningBundles,
            ytPlaybackRunner = ytPlaybackRunner,
        )
    }

    // Without a media session the OS gets no now-playing entry, and the log line says how to turn
    // one on.
    if (DevInstance.usesMediaSession) {
        // Activating the media session asks for the main window to be shown.
        connectMediaSession(
            player = player,
            scope = CoroutineScope(Dispatchers.Main),
            imageLoader = imageLoader,
            log = rootLogger.fork("now-playing"),
        ) { showWindowRequests.tryEmit(Unit) }
    } else {
        rootLogger.fork("now-playing").log(
            Logger.Level.INFO,
            "dev workspace: no OS media session (ELTAVAN_DEV_MEDIA_SESSION=1 opens one)",
        )
    }
    // Built after the player, which it takes as input.
    val downloads = withContext(Dispatchers.IO) {
        downloadServiceInit(
            dataDir = dataDir,
            playerCache = playerCache,
            mediaStore = mediaStoreRepository,
            cookies = cookies,
            ytPlaybackRunner = ytPlaybackRunner,
            mediaProblem = mediaProblem,
            player = player,
            settings = settings,
        )
    }

    // Stale update downloads are pruned only when updates are enabled.
    val correctUpdateScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val correctUpdateService = UpdateService(
        http = http.engine,
        baseUrl = "",
        appVersionCode = 36,
        platformKey = desktopPlatformKey(desktopOsKey()),
        downloadDir = File(dataDir, "update"),
        installer = installerFor(desktopOsKey()),
        scope = correctUpdateScope, updateFlow = remoteConfig.appUpdate,
        log = rootLogger,
        autoDownloadEnabledProvider = { settings.flow(AppSettings.autoDownloadUpdates).value },
        autoDownloadFailedProvider = { settings.flow(AppSettings.updateAutoDownloadFailed).value },
        checkLoop = updateCheckLoop(settings),
    )
    // desktopAppUpdate stays null when updates are disabled.
    val desktopAppUpdate = if (correctUpdateService.isEnabled) {
        correctUpdateService.pruneDownloads()
        DesktopAppUpdates(
            service = correctUpdateService,
            scope = correctUpdateScope,
            feed = desktopUpdatesFeed(remoteConfig),
            downloadPageUrl = { remoteConfig.config.value.features.downloadPageUrl },
            onRelaunch = beforeRelaunch,
        )
    } else null
    // Shared between the graph and the video surface of the main window.
    val windowResizing = MutableStateFlow(false)
    val playHistoryStore = openDatabase(
        File(dataDir, "play-history.db"),
        rootLogger.fork("data-dir"),
    ) { file -> playHistoryFile(file) }
    val sponsorBlockStore = openDatabase(
        File(dataDir, "sponsor-block.db"),
        rootLogger.fork("data-dir"),
    ) { file -> sponsorBlockFile(file) }

    // Guests get no sign-in panel.
    val signInPanel: (@Composable (() -> Unit, () -> Unit) -> Unit)? =
        if (session.isGuest) null else { onComplete, onBack ->
            settingsPanel(cookies, engine, session, onComplete, onBack)
        }
    // Feedback capture stays off while its configuration string is empty.
    val feedbackAction = captureFeedbackReportAction.takeIf { "".isNotEmpty() }

    // versionDetail reads like "1.4.1 · <arch>", with the arch from desktopArch().
    return AppGraph(
        engine = engine,
        player = player,
        repo = mediaStoreRepository,
        playHistoryStore = playHistoryStore,
        guest = session.isGuest,
        search = mediaStoreSearch(mediaStoreRepository),
        mediaResolver = mediaStoreLookup(mediaStoreRepository),
        isNetworkUrl = { uri -> isYoutubeUri(uri) },
        recorder = historyAction(),
        toggleFavorite = sessionAction(mediaStoreRepository),
        playlistToggle = playlistAction(),
        toggleKeepOffline = shareAction(),
        fileManagerRevealLabel = fileManagerRevealLabel(),
        fileRenaming = DesktopFileRenaming,
        versionDetail = "1.4.1 · ${desktopArch()}",
        appVersionName = "1.4.1",
        appVersionCode = 36,
        runningBundles = runningBundles,
        imageLoader = imageLoader,
        log = rootLogger,
        settings = settings,
        useVideoPlayer = true,
        startYouTubeAccount = null,
        settingsPanel = signInPanel,
        downloads = downloads,
        onExtractionFailure = feedbackAction,
        platformDetail = "${System.getProperty("os.name")} ${System.getProperty("os.version")} · ${desktopArch()}",
        onVideoFeedback = openFeedbackAction(),
        onDebugLog = pushDebugAction(),
        appUpdate = desktopAppUpdate,
        remoteConfig = remoteConfig.config,
        statUsage = statUsage,
        api = api,
        windowResizing = windowResizing,
        playerCache = playerCache,
        sponsorBlockStore = sponsorBlockStore,
        videoSurface = { modifier -> mainWindow(windowResizing, player, modifier) },
    )
}
