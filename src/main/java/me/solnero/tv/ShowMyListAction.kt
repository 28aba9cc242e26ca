/*
 * A no-argument callback that navigates by setting the shared route to My List.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState

internal class ShowMyListAction(private val route: MutableState<Route>) : () -> Unit {
  override fun invoke() {
    route.value = Route.MyList
  }
}
