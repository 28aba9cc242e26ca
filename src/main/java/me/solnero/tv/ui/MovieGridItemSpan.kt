/*
 * Adapts a span rule that needs the movie to the grid's span callback, which takes only an index.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import me.solnero.tv.data.Movie

class MovieGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Movie) -> GridItemSpan,
    private val items: List<Movie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // The index must lie inside items, or this throws before the span rule runs.
        return span(scope, index, items[index])
    }
}
