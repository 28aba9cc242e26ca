/*
 * Opens a movie's detail screen by building a Route.Detail from the movie and the route captured
 * at construction.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.Movie

internal class MovieDetailOfCurrentAction(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        routeState.value = Route.Detail(movie, current)
    }
}
