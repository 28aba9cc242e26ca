/*
 * Switches the shared route state to Route.Filter, which takes no origin route.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class OpenFilter(
    private val routeState: MutableState<Route>,
) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Filter
    }
}
