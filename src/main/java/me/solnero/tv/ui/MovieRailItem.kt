/*
 * Returns the content lambda for a lazy rail's indexed items. Each index must be below items.size.
 * The card's continue-watching entry is looked up by the movie's slug, and it is null when the map
 * has no entry for that slug.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.Movie

/** Builds movie rail cards, passing each card its entry from [continueWatchingBySlug]. */
@Composable
fun MovieRailItem(
    items: List<Movie>,
    selectMovie: (Movie) -> Unit,
    sliderUi: String,
    firstItemFocus: FocusRequester?,
    onCardFocusChange: (Boolean) -> Unit,
    continueWatchingBySlug: Map<String, ContinueWatchingEntry>,
): @Composable (LazyItemScope.(Int) -> Unit) = { index ->
    val movie = items[index]
    MovieCard(
        movie,
        selectMovie,
        sliderUi,
        index,
        Modifier.then(
            if (index == 0 && firstItemFocus != null) {
                // Only the first card takes the requester, so focus can be sent to the start of
                // the rail.
                Modifier.focusRequester(firstItemFocus)
            } else {
                // Every other card, or every card when no requester is given, gets an empty
                // Modifier.
                Modifier
            },
        ),
        onCardFocusChange,
        continueWatchingBySlug[movie.slug],
    )
}
