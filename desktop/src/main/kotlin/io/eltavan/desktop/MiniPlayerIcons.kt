/*
 * Holds four icon lambdas for the mini player's buttons. Each is created once with
 * composableLambdaInstance and cast to a plain composable function type, so callers can pass it
 * straight in as button content. The stringResource lookups run inside each lambda, so the
 * descriptions come from the current resources on every composition.
 */
package io.eltavan.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.eltavan.ui.resources.Res
import io.eltavan.ui.resources.cd_next
import io.eltavan.ui.resources.cd_open_app
import io.eltavan.ui.resources.cd_previous
import io.eltavan.ui.resources.cd_stop_dismiss
import org.jetbrains.compose.resources.stringResource

// Shared, capture-free icon content used by the mini player's buttons.
object MiniPlayerIcons {
  /**
   * The number passed with each lambda is its composition key and must stay distinct among these
   * entries. The false flag creates it untracked. Because nothing is captured, one instance serves
   * every call.
   */
  internal val openApp: @Composable () -> Unit = composableLambdaInstance(
      -1082037440, false,
      @Composable {
        // The content description is read during composition, so it follows the current locale.
        // This icon matches the close icon at 16.dp.
        Icon(Icons.AutoMirrored.Filled.OpenInNew,
            stringResource(Res.string.cd_open_app),
            Modifier.size(16.dp))
      }) as @Composable () -> Unit

  /**
   * Same 16.dp size and pattern as openApp. Its description comes from cd_stop_dismiss.
   */
  internal val close: @Composable () -> Unit = composableLambdaInstance(
      438447081, false,
      @Composable {
        Icon(Icons.Default.Close,
            stringResource(Res.string.cd_stop_dismiss),
            Modifier.size(16.dp))
      }) as @Composable () -> Unit

  internal val skipPrevious: @Composable () -> Unit = composableLambdaInstance(
      640175944, false,
      @Composable {
        // The skip icons are 20.dp, larger than the 16.dp open and close icons.
        Icon(Icons.Default.SkipPrevious,
            stringResource(Res.string.cd_previous),
            Modifier.size(20.dp))
      }) as @Composable () -> Unit

  /**
   * Mirrors skipPrevious at 20.dp and differs only in its icon, its cd_next description and its
   * key, which must stay unique among the four.
   */
  internal val skipNext: @Composable () -> Unit = composableLambdaInstance(
      -1575814576, false,
      @Composable {
        Icon(Icons.Default.SkipNext,
            stringResource(Res.string.cd_next),
            Modifier.size(20.dp))
      }) as @Composable () -> Unit
}
