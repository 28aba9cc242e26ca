/*
 * Switches the shared route state to Route.Search, which takes no origin route.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class OpenSearch(
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Search
    }
}
