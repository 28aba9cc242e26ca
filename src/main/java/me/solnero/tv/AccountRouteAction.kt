/*
 * Navigates to the account screen by replacing the shared route state's value.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class AccountRouteAction(private val routeState: MutableState<Route>) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Account
    }
}
