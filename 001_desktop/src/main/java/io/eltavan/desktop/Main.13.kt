package io.eltavan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import io.eltavan.dynamicengine.CacheStore
import io.eltavan.dynamicengine.DynamicEngineManager
import io.eltavan.dynamicengine.desktopEngineCacheStore
import io.eltavan.player.Player
import io.eltavan.player.mse.MsePlayer
import io.eltavan.remoteconfig.ApiService
import io.eltavan.remoteconfig.PersistentCookieJar
import io.eltavan.ui.CookieSignInScreen
import io.eltavan.ui.playhistory.PlayHistoryStore
import io.eltavan.ui.playhistory.playHistoryJdbcDriver
import io.eltavan.ui.sponsorblock.SqliteSponsorBlockStore
import io.eltavan.ui.sponsorblock.sponsorBlockJdbcDriver
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import kmpcommon.log.Logger
import kmpcommon.uri.Uri
import kmpcommon.uri.filePath
import kotlin.Pair
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

internal val rootLogger = Logger(SwingLogSink())

private fun buildGraphEngineCache(engineCacheDir: File): CacheStore =
    desktopEngineCacheStore(engineCacheDir, rootLogger)

private fun buildGraphPlayHistory(playHistoryFile: File): PlayHistoryStore =
    PlayHistoryStore(playHistoryJdbcDriver(playHistoryFile.absolutePath))

private fun buildGraphSponsorBlock(sponsorBlockFile: File): SqliteSponsorBlockStore =
    SqliteSponsorBlockStore(sponsorBlockJdbcDriver(sponsorBlockFile.absolutePath))

@Composable
private fun buildGraphProtectStep(session: CookieSession, done: () -> Unit) {
    // One callback per session.
    val protect = remember(session) { session::protect }
    CookieProtectStep(protect, rootLogger.fork("cookies"), done)
}

@Composable
private fun buildGraphSignIn(
    cookies: PersistentCookieJar,
    engines: DynamicEngineManager,
    session: CookieSession,
    onComplete: () -> Unit,
    onBack: () -> Unit,
) {
    val signIn: ApiService? = null
    // Build both checks once per cookie jar and engine manager.
    val testCookies = remember(cookies) { cookieCheckFunction(cookies) }
    val warmEngine = remember(engines) { engineCheckFunction(engines) }
    val self: @Composable () -> Unit = {}
    // Only when the session can protect its cookies.
    val protect: (@Composable (() -> Unit) -> Unit)? = when {
        session.canProtect ->
            { done -> buildGraphProtectStep(session, done) }

        else -> null
    }
    CookieSignInScreen(
        client = signIn,
        testCookies = testCookies,
        installEngine = warmEngine,
        rootLogger = rootLogger,
        onComplete = onComplete,
        onBack = onBack,
        openCookieGuide = self,
        protect = protect,
    )
}

/**
 * True for an existing folder that can be written to.
 */
private fun buildGraphFileCheck(uri: String): Boolean {
    // False for a missing path or a plain file, as well as a folder without write access.
    val folder = File(Uri.parse(uri).filePath())
    return folder.isDirectory && folder.canWrite()
}

@Composable
private fun buildGraphPlayerSurface(
    windowResizing: MutableStateFlow<Boolean>,
    player: Player,
    modifier: Modifier,
) = DesktopPlayerSurface(windowResizing, player.status, modifier)

// Shows each frame image on the video panel.
private val wireVideoOnceLambda: (BufferedImage?) -> Unit = { image ->
    videoPanel.setImage(image)
}

/**
 * The last size given to the canvas.
 */
private var mseViewport: Pair<Int, Int>? = null

/**
 * The player that receives the viewport size, if any.
 */
private var mseViewportPlayer: MsePlayer? = null

private var surfaceMountCount = 0

private fun desktopPlayerSurfaceResize(density: Density, size: IntSize) {
    when {
        // A zero or negative size is ignored, so the last valid size and viewport stay in effect.
        size.width <= 0 || size.height <= 0 -> {}

        else -> {
            videoSurface.setSize(size.width, size.height)
            // Pixels to dp. For example, 1920 x 1080 at density 2 gives a viewport of 960 x 540.
            val dp = size.width / density.density
            val dp1 = size.height / density.density
            Pair(dp.roundToInt(), dp1.roundToInt()).also { viewport ->
                mseViewport = viewport
                mseViewportPlayer?.setViewport(viewport.first, viewport.second)
            }
        }
    }
}

private fun desktopPlayerSurfaceHole(
    hostWindow: Window?,
    density: Density,
    coords: LayoutCoordinates,
) {
    val win = hostWindow ?: return
    // locationOnScreen throws while the window is not showing on screen. The hole is then left as
    // it was.
    val loc = try {
        win.locationOnScreen
    } catch (e: Exception) {
        return
    }
    val pos = coords.positionInWindow()
    val insets = win.insets
    // Round *out* so the canvas is never smaller than the layout rect.
    with(density) {
        val left = floor(pos.x.toDp().value).toInt()
        val top = floor(pos.y.toDp().value).toInt()
        // Example at density 2: x = 3 px and width 200 px give left 1 and right 102 (101.5 rounded
        // up), so the hole is 101 wide.
        val right = ceil((pos.x + coords.size.width).toDp().value).toInt()
        val bottom = ceil((pos.y + coords.size.height).toDp().value).toInt()
        // The hole is in screen coordinates: the window origin plus its insets plus the layout
        // offset.
        videoUnderlay.setHole(
            loc.x + insets.left + left,
            loc.y + insets.top + top,
            right - left,
            bottom - top,
        )
    }
}

private fun desktopPlayerSurfaceMount(scope: DisposableEffectScope): DisposableEffectResult {
    // Counts the surfaces now mounted. Each dispose undoes its own increment.
    surfaceMountCount += 1
    return scope.onDispose {
        surfaceMountCount -= 1
    }
}

private fun resolveFfmpegLambda(
    name: String,
    dir: String,
): File =
    File(dir, name)

private fun windowsCaptionButtonSemantics(
    label: String,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.contentDescription = label
}
