package io.eltavan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import io.eltavan.ui.ActionIcon
import io.eltavan.ui.App
import io.eltavan.ui.AppGraph
import io.eltavan.ui.DesignPalette
import io.eltavan.ui.VideoOverlayNative
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.cd_always_on_top
import io.eltavan.ui.startupFailedMessage
import kmpcommon.log.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun shortcutsHelpContent(
  shortcutsHelpOpenDelegate: MutableState<Boolean>,
): Unit {
  ShortcutsHelpDialog({ setShortcutsHelpOpen(shortcutsHelpOpenDelegate, false) })
  return Unit
}

/** Pin button that toggles the window's always-on-top state. */
@Composable
private fun alwaysOnTopAction(
  palette: DesignPalette,
  darkBar: Boolean,
  alwaysOnTopDelegate: MutableState<Boolean>,
  modifier: Modifier,
): Unit {
  val usePin = getAlwaysOnTop(alwaysOnTopDelegate)
  val imageVector = (if (usePin) Icons.Filled.PushPin else Icons.Outlined.PushPin)
  val description = stringResource(Res.string.cd_always_on_top)
  val tint = if (getAlwaysOnTop(alwaysOnTopDelegate)) {
    palette.accent
  } else {
    // When not pinned on a dark bar, white at 70% alpha is used instead of the palette ink.
    if (darkBar) Color.White.copy(0.7f) else palette.inkSecondary
  }
  ActionIcon(imageVector, description, modifier, 14.dp, 28.dp, tint) {
    setAlwaysOnTop(alwaysOnTopDelegate, getAlwaysOnTop(alwaysOnTopDelegate).not())
  }
  return Unit
}

/** Keeps the video underlay owned by and stacked just behind this window. */
private fun windowStackEffect(
  windowScope: FrameWindowScope,
  effectScope: DisposableEffectScope,
): DisposableEffectResult {
  // A press on the overlay restacks the underlay just behind this window again.
  VideoOverlayNative.setOnOverlayPress({
    getVideoUnderlay().orderJustBehind(windowScope.window)
    Unit
  })
  getVideoUnderlay().ownerWindow = windowScope.window
  val listener = WindowStackListener(windowScope)
  windowScope.window.addWindowListener(listener)
  return WindowListenerDisposable(windowScope, listener)
}

/** Watches the window size while the app graph exists; -1 marks that no size was seen yet. */
private fun windowResizeEffect(
  g: AppGraph?,
  windowScope: FrameWindowScope,
  resizePulse: MutableSharedFlow<Unit>,
  effectScope: DisposableEffectScope,
): DisposableEffectResult {
  // Without a graph nothing is registered, so the result has nothing to undo.
  if (g == null) return NoopDisposable()
  val w = Ref.IntRef()
  w.element = (-1)
  val h = Ref.IntRef()
  h.element = (-1)
  val listener = WindowSizeListener(windowScope, w, h, g, resizePulse)
  // The listener gets both refs so it can compare new sizes against the last seen one.
  windowScope.window.addComponentListener(listener)
  return WindowSizeDisposable(windowScope, listener, g)
}

@Composable
private fun bootErrorContent(
  bootErrorDelegate: MutableState<String?>,
): Unit {
  val bootError = getBootError(bootErrorDelegate)
  // Called only from the branch that found a non-null error, so the message never reads "null".
  Text(startupFailedMessage(bootError.toString()), color = MaterialTheme.colorScheme.error)
  return Unit
}

@Composable
private fun bootProblemContent(
  bootProblemDelegate: MutableState<NativeLoadProblem?>,
): Unit {
  val problem = getBootProblem(bootProblemDelegate)
  // Called only from the branch that found a problem set.
  AppUnavailableMessage(problem!!)
  return Unit
}

private fun onCookiesUnlocked(
  bootScope: CoroutineScope,
  lockedCookiesDelegate: MutableState<CookieStoreOpen.Locked?>,
  settings: AppStoreSettings,
  mediaProblem: NativeLoadProblem?,
  mediaFailure: LinkageError?,
  instance: SingleInstance,
  graphDelegate: MutableState<AppGraph?>,
  bootErrorDelegate: MutableState<String?>,
  bootProblemDelegate: MutableState<NativeLoadProblem?>,
  session: CookieSession,
): Unit {
  // Clearing the lock first removes the unlock screen, so the blank background shows until the
  // launched boot sets a graph, error or problem.
  setLockedCookies(lockedCookiesDelegate, null)
  bootScope.launch {
    bootSession(
      session,
      settings,
      mediaProblem,
      mediaFailure,
      instance,
      graphDelegate,
      bootErrorDelegate,
      bootProblemDelegate
    )
  }
  return Unit
}

@Composable
private fun appContent(
  graphDelegate: MutableState<AppGraph?>,
): Unit {
  val graph = getGraph(graphDelegate)
  // Reached only from the last branch, after the null-graph branch was ruled out.
  App(graph!!, null)
  return Unit
}

@Composable
private fun bootContent(
  bootScope: CoroutineScope,
  settings: AppStoreSettings,
  mediaProblem: NativeLoadProblem?,
  instance: SingleInstance,
  mediaFailure: LinkageError?,
  bootErrorDelegate: MutableState<String?>,
  bootProblemDelegate: MutableState<NativeLoadProblem?>,
  graphDelegate: MutableState<AppGraph?>,
  lockedCookiesDelegate: MutableState<CookieStoreOpen.Locked?>,
): Unit {
  // Order matters: a boot error outranks a native-load problem, and both replace the app even
  // after a graph exists.
  when {
    getBootError(bootErrorDelegate) != null -> Booting {
      bootErrorContent(bootErrorDelegate)
    }
    getBootProblem(bootProblemDelegate) != null -> Booting {
      bootProblemContent(bootProblemDelegate)
    }
    // The unlock screen appears only while no graph has been built.
    getGraph(graphDelegate) == null && getLockedCookies(lockedCookiesDelegate) != null -> {
      // The branch condition has just read this as non-null.
      val locked = getLockedCookies(lockedCookiesDelegate)!!
      CookieUnlockScreen(locked, rootLogger.fork("cookies"), {
        onCookiesUnlocked(
          bootScope,
          lockedCookiesDelegate,
          settings,
          mediaProblem,
          mediaFailure,
          instance,
          graphDelegate,
          bootErrorDelegate,
          bootProblemDelegate,
          it,
        )
        Unit
      })
    }
    // With no graph and no lock, a plain background fills the window while boot runs.
    getGraph(graphDelegate) == null -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
    else -> WithMediaBanner(mediaProblem) {
      appContent(graphDelegate)
    }
  }
  return Unit
}

val rootLogger: Logger = Logger("eltavan")
