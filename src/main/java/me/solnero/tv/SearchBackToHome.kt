/*
 * Navigates to the home screen by replacing the shared route state's value.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class SearchBackToHome(private val routeState: MutableState<Route>) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Home
    }
}
