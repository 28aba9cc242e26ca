/*
 * Starts playback from the home screen. The player's return route comes from the request's
 * playbackDetailRoute built on Route.Home, not from any current route.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class PlaybackFromHome(
    private val routeState: MutableState<Route>,
) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value = Route.Player(request, playbackDetailRoute(request, Route.Home))
    }
}
