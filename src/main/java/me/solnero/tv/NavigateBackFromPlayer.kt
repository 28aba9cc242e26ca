/*
 * Leaves the player by writing its stored return route into the shared route state.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class NavigateBackFromPlayer(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        // current must be a Route.Player, or this cast throws.
        routeState.value = (current as Route.Player).returnRoute
    }
}
