/*
 * Opens a movie's detail screen, building the Route.Detail with Route.Home as its second argument.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.Movie

internal class HomeMovieDetailAction(private val routeState: MutableState<Route>) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        routeState.value = Route.Detail(movie, Route.Home)
    }
}
