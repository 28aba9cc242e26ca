/*
 * Builds a remembered callback that toggles favorite for the preview's current movie.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import me.solnero.tv.data.Movie

@Composable
internal fun RememberedToggleFavoritePreview(
    toggleFavorite: (Movie) -> Unit,
    movie: MutableState<Movie>,
): () -> Unit = remember(toggleFavorite, movie) {
    {
        // Read at click time, so a changed movie needs no new lambda.
        toggleFavorite(movie.value)
    }
}
