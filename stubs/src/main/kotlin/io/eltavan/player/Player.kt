/**
 * Stand-in for the app's module io.eltavan.player, which this source release lacks: the player's
 * queue and playback state. Sound and picture come from renderers (the local ffmpeg decoder, the
 * web player) that this build does not have, so the position moves by the clock while playing.
 */
package io.eltavan.player

import kmpcommon.uri.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** A renderer the player hands items to. */
interface PlaybackEngine

/** The web (YouTube) renderer. */
interface YtEngine : PlaybackEngine

/** Where the local decoder puts its video frames. */
interface LocalVideoSurface

class LocalPlayerContext(val videoSurface: LocalVideoSurface, val ffmpegLocator: String?)

/** The local ffmpeg renderer; this build has none, so it only holds its context. */
class LocalPlayer internal constructor(val context: LocalPlayerContext) : PlaybackEngine

fun createLocalPlayer(context: LocalPlayerContext): PlaybackEngine = LocalPlayer(context)

/** Renderer factories, each called once, when the first item that needs it starts. */
class PlayerEngines(val local: () -> PlaybackEngine, val web: () -> YtEngine)

fun createPlayer(engines: PlayerEngines): Player = Player(engines)

data class QueueItem(
    val uri: Uri,
    val title: String,
    val subtitle: String? = null,
    val durationMs: Long = 0,
    val thumbnailUrl: String? = null,
) {
    val displayTitle: String get() = title
    val displaySubtitle: String? get() = subtitle
    val displayThumbnailUrl: String? get() = thumbnailUrl
}

data class QueueState(val items: List<QueueItem> = emptyList(), val index: Int = -1) {
    val currentItem: QueueItem? get() = items.getOrNull(index)
}

enum class PlaybackState { Idle, Playing, Paused, Ended }

val PlaybackState.isPlaying: Boolean get() = this == PlaybackState.Playing

data class PlaybackStatus(val state: PlaybackState = PlaybackState.Idle, val playWhenReady: Boolean = false)

data class PlaybackProgress(
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val seekable: Boolean = false,
    val durationIsLive: Boolean = false,
    val highlightDuration: Boolean = false,
) {
    val progressLabel: String? get() = if (durationMs > 0 || positionMs > 0) clock(positionMs) else null
    val durationLabel: String? get() = if (durationMs > 0) clock(durationMs) else null

    private fun clock(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
}

data class SkipSegment(val startMs: Long, val endMs: Long)

data class PlayerConfig(val speed: Float = 1f)

class Player internal constructor(private val engines: PlayerEngines) {
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _queue = MutableStateFlow(QueueState())
    private val _status = MutableStateFlow(PlaybackStatus())
    private val _progress = MutableStateFlow(PlaybackProgress())
    private val _volume = MutableStateFlow(1f)
    private var local: PlaybackEngine? = null
    private var web: YtEngine? = null
    private var ticker: Job? = null
    private var positionMs = 0L

    val queue: StateFlow<QueueState> = _queue.asStateFlow()
    val status: StateFlow<PlaybackStatus> = _status.asStateFlow()
    val progress: StateFlow<PlaybackProgress> = _progress.asStateFlow()
    val skipSegments: StateFlow<List<SkipSegment>> = MutableStateFlow(emptyList())
    val config: StateFlow<PlayerConfig> = MutableStateFlow(PlayerConfig())

    /** Output volume, 0..1. */
    var volume: Float
        get() = _volume.value
        set(value) { _volume.value = value.coerceIn(0f, 1f) }

    /** Replaces the queue and plays [items] from [startIndex]. */
    fun setQueue(items: List<QueueItem>, startIndex: Int = 0): Unit = synchronized(lock) {
        if (items.isEmpty()) return clearQueue()
        _queue.value = QueueState(items, startIndex.coerceIn(items.indices))
        begin(true)
    }

    fun play(): Unit = synchronized(lock) {
        if (_queue.value.currentItem == null) return
        if (_status.value.state == PlaybackState.Ended || _status.value.state == PlaybackState.Idle) positionMs = 0
        run(true)
    }

    fun pause(): Unit = synchronized(lock) { if (_queue.value.currentItem != null) run(false) }

    fun togglePlay() = if (_status.value.playWhenReady) pause() else play()

    fun stop(): Unit = synchronized(lock) {
        halt(PlaybackState.Idle)
        positionMs = 0
        publish()
    }

    fun clearQueue(): Unit = synchronized(lock) {
        _queue.value = QueueState()
        stop()
    }

    fun skipNext(): Unit = synchronized(lock) {
        val q = _queue.value
        if (q.index + 1 < q.items.size) {
            _queue.value = q.copy(index = q.index + 1)
            begin(_status.value.playWhenReady)
        }
    }

    /** Back to the start of the item, or to the previous item when near its start. */
    fun skipPrev(): Unit = synchronized(lock) {
        val q = _queue.value
        if (positionMs > 3000 || q.index <= 0) return seekTo(0)
        _queue.value = q.copy(index = q.index - 1)
        begin(_status.value.playWhenReady)
    }

    fun seekTo(positionMs: Long): Unit = synchronized(lock) {
        val item = _queue.value.currentItem ?: return
        this.positionMs = if (item.durationMs > 0) positionMs.coerceIn(0, item.durationMs) else positionMs.coerceAtLeast(0)
        if (_status.value.state == PlaybackState.Ended && this.positionMs < item.durationMs) run(false)
        publish()
    }

    /** The web renderer, made on first use. */
    fun ensureWebEngine(): YtEngine = synchronized(lock) { web ?: engines.web().also { web = it } }

    private fun begin(playing: Boolean) {
        val item = _queue.value.currentItem ?: return
        when (item.uri.scheme) {
            "http", "https" -> ensureWebEngine()
            else -> if (local == null) local = engines.local()
        }
        positionMs = 0
        run(playing)
        publish()
    }

    private fun run(playing: Boolean) {
        if (!playing) return halt(PlaybackState.Paused)
        _status.value = PlaybackStatus(PlaybackState.Playing, true)
        if (ticker != null) return
        ticker = scope.launch {
            val me = coroutineContext.job
            var last = System.nanoTime()
            while (true) {
                delay(250)
                val now = System.nanoTime()
                synchronized(lock) {
                    if (ticker !== me) return@launch
                    advance(((now - last) / 1_000_000 * config.value.speed).toLong())
                }
                last = now
            }
        }
    }

    private fun advance(ms: Long) {
        positionMs += ms
        val q = _queue.value
        val duration = q.currentItem?.durationMs ?: 0
        if (duration in 1..positionMs) {
            if (q.index + 1 < q.items.size) {
                _queue.value = q.copy(index = q.index + 1)
                return begin(true)
            }
            positionMs = duration
            halt(PlaybackState.Ended)
        }
        publish()
    }

    private fun halt(state: PlaybackState) {
        ticker?.cancel()
        ticker = null
        _status.value = PlaybackStatus(state, false)
    }

    private fun publish() {
        val d = _queue.value.currentItem?.durationMs ?: 0
        _progress.value = PlaybackProgress(positionMs, d, seekable = d > 0)
    }
}
