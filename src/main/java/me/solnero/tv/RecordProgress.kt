/*
 * Reports the playback position and duration for a source to the view model. It passes along the
 * request from the current route, which must be a Route.Player.
 */
package me.solnero.tv

import me.solnero.tv.data.PlaybackSource

internal class RecordProgress(
    private val viewModel: TvViewModel,
    private val current: Route,
) : (PlaybackSource, Long, Long) -> Unit {
    override fun invoke(source: PlaybackSource, position: Long, duration: Long) {
        viewModel.recordProgress((current as Route.Player).request, source, position, duration)
    }
}
