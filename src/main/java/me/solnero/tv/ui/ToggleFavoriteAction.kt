/*
 * Toggles favorite for the movie held in state at call time, not at construction.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.Movie

internal class ToggleFavoriteAction(
    private val toggleFavorite: (Movie) -> Unit,
    private val movie: MutableState<Movie>,
) : () -> Unit {
    override fun invoke() {
        toggleFavorite(movie.value)
    }
}
