package io.eltavan.desktop

import io.eltavan.player.Player
import io.eltavan.player.YtEngine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares the player on the main thread, then returns the YouTube
 * engine held in [ytEngine]; fails if none was set.
 */
suspend fun resolveYtEngine(
    ytEngine: Ref.ObjectRef<YtEngine?>,
    player: Player,
): YtEngine {
    // Setup finishes before the engine is read, so the null check sees the reference after setup.
    withContext(Dispatchers.Main) { setupYtEnginePlayer(player) }
    return checkNotNull(ytEngine.element) { "youtube engine missing" }
}
