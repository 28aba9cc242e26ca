/*
 * Goes back from a catalog screen to the route that catalog carries.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class CatalogBackAction(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        // current must be a Route.Catalog, or this cast throws ClassCastException.
        routeState.value = (current as Route.Catalog).returnRoute
    }
}
