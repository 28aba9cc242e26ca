/*
 * Builds a stable click callback that opens whichever movie the preview state holds at the moment
 * of the click.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import me.solnero.tv.data.Movie

/** Opens the movie currently held in the preview's [movie] state. */
@Composable
internal fun RememberedOpenMoviePreview(
    openMovie: (Movie) -> Unit,
    movie: MutableState<Movie>,
): () -> Unit {
    return remember(openMovie, movie) {
        {
            // Reads the state when called, not when remembered.
            openMovie(movie.value)
        }
    }
}
