/*
 * Opens a titled catalog for a query map, always passing Route.Home into Route.Catalog whatever
 * the current route is.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class CatalogFromHome(
    private val routeState: MutableState<Route>,
) : (String, Map<String, String>) -> Unit {
    override fun invoke(title: String, query: Map<String, String>) {
        routeState.value = Route.Catalog(title, query, Route.Home)
    }
}
