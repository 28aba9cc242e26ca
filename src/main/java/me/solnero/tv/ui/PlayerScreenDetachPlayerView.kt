/*
 * Detaches a PlayerView from its player and lets the screen sleep again.
 */
package me.solnero.tv.ui

import androidx.media3.ui.PlayerView

internal object PlayerScreenDetachPlayerView : (PlayerView) -> Unit {
    override fun invoke(playerView: PlayerView) {
        playerView.keepScreenOn = false
        playerView.player = null
    }
}
