/*
 * Sets the shared route state to Route.Home each time this callback runs.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class MyListBackToHome(private val routeState: MutableState<Route>) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Home
    }
}
