/*
 * Renders one row of the recommended movies list as a card whose click opens that movie.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.solnero.tv.data.Movie

internal class RecommendedMovieItem(
    private val items: List<Any?>,
    private val openMovie: (Movie) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list must hold only Movie entries, because any other type throws ClassCastException
        // here.
        val movie = items[index] as Movie
        RecommendedMovieCard(
            movie,
            RecommendedMovieOpenAction(openMovie, movie),
        )
    }
}
