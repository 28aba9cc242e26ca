/*
 * Replaces the player route when another request is chosen inside the player. The old player's
 * return route is passed through withPlaybackSelection, so the new route does not nest the old
 * player.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.PlaybackRequest

internal class PlayerSelectionChanged(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : (PlaybackRequest) -> Unit {
    override fun invoke(request: PlaybackRequest) {
        routeState.value =
            Route.Player(request, (current as Route.Player).returnRoute.withPlaybackSelection(request))
    }
}
