/*
 * Renders the end-of-results footer as a grid item, passing the loaded movie count, the pagination
 * total and the loading, error and next-page state to InfiniteMovieListFooter.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.solnero.tv.data.Movie
import me.solnero.tv.data.MovieListPagination

@Composable
internal fun LazyGridItemScope.FilterResultsFooter(
    movies: List<Movie>,
    pagination: MovieListPagination,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    hasNextPage: Boolean,
    onRetryLoadMore: () -> Unit
) {
    // The footer fills the row width with an 18 dp top gap, and retries go straight to
    // onRetryLoadMore.
    InfiniteMovieListFooter(
        loadedCount = movies.size,
        totalItems = pagination.totalItems,
        isLoadingMore = isLoadingMore,
        loadMoreError = loadMoreError,
        hasNextPage = hasNextPage,
        onRetryLoadMore = onRetryLoadMore,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
    )
}
