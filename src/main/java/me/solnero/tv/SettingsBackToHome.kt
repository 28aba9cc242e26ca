/*
 * Replaces whatever route is current with Route.Home when invoked.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class SettingsBackToHome(private val routeState: MutableState<Route>) : () -> Unit {
    override fun invoke() {
        routeState.value = Route.Home
    }
}
