/*
 * Plays the request if there is one; with a null playable, invoking does nothing.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.PlaybackRequest

internal class PlayPreviewAction(
    private val playable: PlaybackRequest?,
    private val playMovie: (PlaybackRequest) -> Unit,
) : () -> Unit {
    override fun invoke() {
        playable?.let(playMovie)
    }
}
