/*
 * Starts playback from the list screen, pairing the request with the route playbackDetailRoute
 * builds from it and Route.MyList.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class MyListPlaybackAction(private val routeState: MutableState<Route>) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value = Route.Player(request, playbackDetailRoute(request, Route.MyList))
    }
}
