/*
 * Starts playback of a chosen request in a new player route. The player's return route is the
 * current route passed through withPlaybackSelection with that same request.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class PlaybackSelected(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value = Route.Player(request, current.withPlaybackSelection(request))
    }
}
