/*
 * Each function forwards one media-session request to the matching Player method and suspends
 * until it returns. seekToAction passes the position in milliseconds unchanged.
 */
package io.eltavan.desktop.media

import io.eltavan.player.Player

// The OS transport's requests, routed to the player.
internal suspend fun togglePlayAction(player: Player) = player.togglePlay()

internal suspend fun playAction(player: Player) = player.play()

internal suspend fun pauseAction(player: Player) = player.pause()

internal suspend fun nextAction(player: Player) = player.skipNext()

internal suspend fun previousAction(player: Player) = player.skipPrev()

internal suspend fun seekToAction(player: Player, positionMs: Long) = player.seekTo(positionMs)
