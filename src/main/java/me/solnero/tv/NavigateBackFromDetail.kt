/*
 * Goes back from a detail screen by writing its stored return route into the shared route state.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class NavigateBackFromDetail(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        // current must be a Route.Detail, or this cast throws.
        routeState.value = (current as Route.Detail).returnRoute
    }
}
