/*
 * Draws one lazy grid cell by looking up the movie at its index and showing it as a catalog card,
 * whose click hands that movie to the selection callback.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import me.solnero.tv.data.Movie

class MovieGridItemContent(
    private val items: List<Movie>,
    private val firstItemFocus: FocusRequester?,
    private val selectMovie: (Movie) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie inside items, so the grid's item count has to match this list or the
        // lookup throws.
        val movie = items[index]
        CatalogMovieCard(
            movie = movie,
            modifier = if (index == 0 && firstItemFocus != null) {
                Modifier.focusRequester(firstItemFocus)
            } else {
                Modifier
            },
            onClick = MovieSelectAction(selectMovie, movie),
        )
    }
}
