/**
 * Stand-in for the controls and global hooks of the app's shared UI module io.eltavan.ui, which this
 * source release lacks: an icon action, the slim seek bar, accessibility helpers, link/message queues
 * and the native video overlay hooks (a plain stand-in: the overlay is a native host).
 */
package io.eltavan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.eltavan.player.PlaybackProgress
import io.eltavan.player.PlaybackStatus
import io.eltavan.player.SkipSegment
import io.eltavan.player.isPlaying
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/** A small round icon button. */
@Composable
fun ActionIcon(
    imageVector: ImageVector,
    description: String?,
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    size: Dp = 32.dp,
    tint: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    Box(
        modifier.size(size).clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(imageVector, description, Modifier.size(iconSize), tint = tint) }
}

/** Names the action of an element for screen readers. */
fun Modifier.a11yActionLabel(label: String): Modifier = semantics { contentDescription = label }

/** What a screen reader says for a seek bar, e.g. "1:05 of 3:20". */
data class SeekBarA11y(val valueText: String)

/**
 * A thin seek strip: the track, the played part, [skipFractions] marked in [gemColor] and a dot of
 * [spanDp] at the position ([thumbSize] while dragging, if larger) in a touch area [gemSize] high.
 */
@Composable
fun SlimSeekBar(
    fraction: Float,
    enabled: Boolean,
    onSeekFraction: (Float) -> Unit,
    trackColor: Color,
    progressColor: Color,
    gemColor: Color,
    a11y: SeekBarA11y?,
    gemSize: Dp,
    spanDp: Dp,
    thumbSize: Dp,
    modifier: Modifier = Modifier,
    skipFractions: List<ClosedFloatingPointRange<Float>> = emptyList(),
) {
    var drag by remember { mutableStateOf<Float?>(null) }
    val shown = (drag ?: fraction).coerceIn(0f, 1f)
    val input = if (!enabled) Modifier else Modifier
        .pointerInput(Unit) { detectTapGestures { onSeekFraction((it.x / size.width).coerceIn(0f, 1f)) } }
        .pointerInput(Unit) {
            detectHorizontalDragGestures(
                onDragStart = { drag = (it.x / size.width).coerceIn(0f, 1f) },
                onDragEnd = { drag?.let(onSeekFraction); drag = null },
                onDragCancel = { drag = null },
            ) { change, _ -> drag = (change.position.x / size.width).coerceIn(0f, 1f) }
        }
    Canvas(
        modifier.height(gemSize).fillMaxWidth().then(input).semantics {
            progressBarRangeInfo = ProgressBarRangeInfo(shown, 0f..1f)
            a11y?.let { stateDescription = it.valueText }
            if (enabled) setProgress { onSeekFraction(it.coerceIn(0f, 1f)); true }
        },
    ) {
        val y = size.height / 2
        val stroke = 3.dp.toPx()
        drawLine(trackColor, Offset(0f, y), Offset(size.width, y), stroke)
        skipFractions.forEach {
            drawLine(gemColor.copy(alpha = 0.5f), Offset(it.start * size.width, y), Offset(it.endInclusive * size.width, y), stroke)
        }
        drawLine(progressColor, Offset(0f, y), Offset(shown * size.width, y), stroke)
        val dot = if (drag != null) maxOf(spanDp, thumbSize) else spanDp
        if (dot > 0.dp && enabled) drawCircle(gemColor, dot.toPx() / 2, Offset(shown * size.width, y))
    }
}

fun PlaybackProgress.seekBarA11y(): SeekBarA11y =
    SeekBarA11y(if (durationIsLive) "live" else "${progressLabel ?: "0:00"} of ${durationLabel ?: "unknown length"}")

/** The [segments] as fractions of [durationMs] (none while the duration is unknown). */
fun skipSegmentFractions(segments: List<SkipSegment>, durationMs: Long): List<ClosedFloatingPointRange<Float>> =
    if (durationMs <= 0) emptyList()
    else segments.map { (it.startMs.toFloat() / durationMs).coerceIn(0f, 1f)..(it.endMs.toFloat() / durationMs).coerceIn(0f, 1f) }

/** Whether the play/pause control shows pause: playing, or about to. */
fun showsPause(status: PlaybackStatus): Boolean = status.playWhenReady || status.state.isPlaying

/** [skipSegmentFractions] as an extension, for the older mini player. */
@JvmName("skipSegmentFractionsOf")
fun List<SkipSegment>.skipSegmentFractions(durationMs: Long) = skipSegmentFractions(this, durationMs)

/** The older mini player's form of [SlimSeekBar]. */
@Composable
fun SlimSeekBar(
    fraction: Float,
    enabled: Boolean,
    trackColor: Color,
    onSeek: (Float) -> Unit,
    segments: List<ClosedFloatingPointRange<Float>>,
    modifier: Modifier = Modifier,
    activeColor: Color,
    thumbColor: Color,
    thumbSize: Dp,
    touchHeight: Dp,
    trackInset: Dp,
) = SlimSeekBar(
    fraction, enabled, onSeek, trackColor, activeColor, thumbColor, null, touchHeight, thumbSize, thumbSize,
    modifier.padding(horizontal = trackInset), segments,
)

fun startupFailedMessage(detail: String): String = "The app could not start: $detail"

/** Links the OS hands over, waiting for the app to open them. */
object IncomingLinks {
    private val queue = Channel<String>(Channel.UNLIMITED)
    val links = queue.receiveAsFlow()

    fun open(uri: String) {
        queue.trySend(uri)
    }
}

object GlobalShortcutActions {
    var toggleShortcutsHelp: (() -> Unit)? = null
    private val queue = Channel<String>(8, BufferOverflow.DROP_OLDEST)
    val messages = queue.receiveAsFlow()

    /** Shows [text] briefly in the app. */
    fun showMessage(text: String) {
        queue.trySend(text)
    }
}

/** Hooks of the native video overlay; in this build no native overlay draws, so they only pass presses on. */
object VideoOverlayNative {
    @set:JvmName("assignOnOverlayPress")
    var onOverlayPress: (() -> Unit)? = null

    fun setOnOverlayPress(action: (() -> Unit)?) {
        onOverlayPress = action
    }

    /** A press on the overlay. */
    fun poke() {
        onOverlayPress?.invoke()
    }

    /** Gives the idle background back to the window; nothing to restore without a native overlay. */
    fun restoreB2Ws() {}
}

object NowPlayingState {
    @Volatile
    var isVideoActive: Boolean = false
}
