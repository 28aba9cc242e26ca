/*
 * Starts playback from search: the Route.Player gets the request plus the route
 * playbackDetailRoute builds from it and Route.Search.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class SearchPlaybackAction(private val routeState: MutableState<Route>) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value = Route.Player(request, playbackDetailRoute(request, Route.Search))
    }
}
