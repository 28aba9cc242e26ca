/*
 * Opens a titled catalog for a query of string key-value pairs and passes the current route into
 * Route.Catalog along with them.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class CatalogOpened(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : (String, Map<String, String>) -> Unit {
    override fun invoke(title: String, query: Map<String, String>) {
        routeState.value = Route.Catalog(title, query, current)
    }
}
