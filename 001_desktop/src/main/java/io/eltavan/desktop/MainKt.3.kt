package io.eltavan.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.settings.AppSettings
import io.eltavan.settings.flow
import io.eltavan.ui.AppGraph
import io.eltavan.ui.designPaletteFor
import io.eltavan.ui.isDarkTheme
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.eltavan_logo
import java.awt.Point
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource

/** The native window of the main frame, provided to the window's content. */
val LocalAppWindow: ProvidableCompositionLocal<Window> = staticCompositionLocalOf<Window> { error("no window") }

/**
 * The window's contents, as an extension so it reads the composing FrameWindowScope and can set up the
 * underlying AWT window first.
 */
@Composable
private fun FrameWindowScope.windowContent(
    frame: DesktopFrame,
    instance: SingleInstance,
    quitScope: CoroutineScope,
    thisApplication: ApplicationScope,
    settings: AppStoreSettings,
    graphDelegate: MutableState<AppGraph?>,
    windowVisibleDelegate: MutableState<Boolean>,
    mediaFailure: LinkageError?,
    mediaProblem: NativeLoadProblem?,
    appStore: AppStore,
    lockedCookiesDelegate: MutableState<String?>,
    bootErrorDelegate: MutableState<String?>,
    bootProblemDelegate: MutableState<NativeLoadProblem?>,
    quittingDelegate: MutableState<Boolean>,
) {
    // On Windows the window follows the renderer's transparency; elsewhere the whole frame is
    // painted clear every frame so only the content shows.
    if (isWindows()) {
        followRendererTransparency()
    } else {
        paintWindowGround(Color.Transparent)
    }
    // The window is read once, so the effect keys and the provided local all see the same
    // instance.
    val window = window
    LaunchedEffect(window) { windowSetupEffect() }
    if (!isMac()) {
        val icon = painterResource(Res.drawable.eltavan_logo)
        // Keyed on the painter too, so the icon is set again if the painter changes; macOS never
        // runs this.
        LaunchedEffect(window, icon) { windowIconEffect(icon) }
    }

    // With a non-empty queue, closing only hides the window; with nothing queued, the app quits.
    val onCloseRequest = remember(frame, instance, quitScope, thisApplication) {
        {
            val g = graphDelegate.value
            // A null graph counts as an empty queue, so closing before the graph exists quits
            // instead of hiding.
            val hasQueue = g?.player?.queue?.value?.items?.isNotEmpty() == true
            // Hiding keeps the graph and player alive; quit receives every delegate it may need to
            // reset.
            if (hasQueue) windowVisibleDelegate.value = false else quit(frame, quitScope, quittingDelegate, instance, windowVisibleDelegate, graphDelegate, thisApplication)
        }
    }

    // The stored theme and accent prefs, resolved together with the system dark flag.
    val rawThemePref by settings.flow(AppSettings.theme).collectAsState()
    // The bar's darkness depends only on the theme pref and system flag, never on the accent.
    val darkBar = isDarkTheme(rawThemePref, isSystemInDarkTheme())
    val rawAccentPref by settings.flow(AppSettings.themeAccent).collectAsState()
    val designPalette = designPaletteFor(rawThemePref, isSystemInDarkTheme(), rawAccentPref)
    // The frame outline: white at 14% on a dark bar, the palette's soft outline otherwise.
    val frameBorderColor = if (darkBar) Color.White.copy(alpha = 0.14f) else designPalette.outlineSoft
    // Hand the native window down so the rest of the composition can reach it.
    CompositionLocalProvider(LocalAppWindow provides window) {
        windowBody(
            frame,
            mediaFailure,
            designPalette,
            frameBorderColor,
            graphDelegate,
            settings,
            mediaProblem,
            instance,
            appStore,
            darkBar,
            onCloseRequest,
            lockedCookiesDelegate,
            bootErrorDelegate,
            bootProblemDelegate,
        )
    }
}

// Moves the mini player's anchor to the picked point and toggles the mini player.
private fun miniAnchorPicked(miniAnchorDelegate: MutableState<Point?>, miniOpenDelegate: MutableState<Boolean>, pt: Point) {
    // The stored point is replaced outright; the previous anchor is not kept.
    miniAnchorDelegate.value = pt
    // The anchor is set before the flip, so a reopen reads the new point; picking while open still
    // moves the anchor but closes the mini player.
    miniOpenDelegate.value = !miniOpenDelegate.value
}
