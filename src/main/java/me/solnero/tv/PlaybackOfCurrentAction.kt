/*
 * Starts playback by setting a Route.Player that holds the request and the route
 * playbackDetailRoute derives from that request and the captured current route.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class PlaybackOfCurrentAction(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value = Route.Player(request, playbackDetailRoute(request, current))
    }
}
