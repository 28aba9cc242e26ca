/*
 * Opens whichever movie the state holds when invoked, not the one present at construction.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState
import me.solnero.tv.data.Movie

private class OpenMovieAction(
    private val openMovie: (Movie) -> Unit,
    private val movie: MutableState<Movie>,
) : () -> Unit {
    override fun invoke() {
        openMovie(movie.value)
    }
}
