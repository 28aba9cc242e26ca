/*
 * Renders the result card at one grid index: it reads that movie, applies the card's focus rules,
 * and wires a click to selection.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import me.solnero.tv.data.Movie

@Composable
internal fun LazyGridItemScope.FilterResultItem(
    movies: List<Movie>,
    filterReturnFocus: FocusRequester,
    firstResultFocusRequester: FocusRequester,
    selectMovie: (Movie) -> Unit,
    index: Int
) {
    // The index must lie within movies.
    val movie = movies[index]
    // The focus rules are rebuilt only when the index or the return target changes.
    val cardFocusAction = remember(index, filterReturnFocus) {
        filterResultCardFocus(index, filterReturnFocus)
    }

    // Only the card at index 0 gets firstResultFocusRequester, so that card can be focused
    // directly.
    CatalogMovieCard(
        movie = movie,
        onClick = filterResultSelectAction(selectMovie, movie),
        modifier = Modifier
            .focusProperties(cardFocusAction)
            .then(if (index == 0) Modifier.focusRequester(firstResultFocusRequester) else Modifier)
    )
}
