/*
 * Returns navigation to home by writing Route.Home into the shared route state.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class AccountBackToHome(private val routeState: MutableState<Route>) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Home
    }
}
