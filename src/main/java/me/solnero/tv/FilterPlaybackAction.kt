/*
 * Starts playback from the filter screen, pairing the request with the route playbackDetailRoute
 * builds from it and Route.Filter.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class FilterPlaybackAction(private val routeState: MutableState<Route>) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value = Route.Player(request, playbackDetailRoute(request, Route.Filter))
    }
}
