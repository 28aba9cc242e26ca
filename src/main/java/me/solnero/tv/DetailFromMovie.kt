/*
 * Opens the detail screen for a movie and passes the current route into Route.Detail along with
 * it.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.Movie

internal class DetailFromMovie(
    private val current: Route,
    private val routeState: MutableState<Route>,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        routeState.value = Route.Detail(movie, current)
    }
}
