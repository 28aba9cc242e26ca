/*
 * Compose disposal handle that tears down playback: it reports the final position, detaches the
 * listener, then releases the media session before the player.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

private class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val onProgress: (Long, Long) -> Unit,
    private val listener: Player.Listener,
    private val mediaSession: MediaSession,
) : DisposableEffectResult {
    override fun dispose() {
        val duration = player.duration
        // Progress is reported only when the player knows a positive duration; an unknown length
        // would be meaningless.
        if (duration > 0L) {
            onProgress(player.currentPosition.coerceAtLeast(0L), duration)
        }
        player.removeListener(listener)
        mediaSession.release()
        player.release()
    }
}
