/*
 * Adapts a span function that needs the movie into one taking only scope and index, fetching
 * movies[index] for each call.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import me.solnero.tv.data.Movie

private fun ((LazyGridItemSpanScope, Int, Movie) -> GridItemSpan).filterResultsItemSpan(movies: List<Movie>): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index ->
    this(scope, index, movies[index])
}
