/*
 * Updates the view model's favorites and continue-watching state from two account fetches. Watch
 * history items become continue-watching entries, which are merged with locally pending history
 * before being published.
 */
package me.solnero.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.mergeSyncedContinueWatching

/**
 * Loads favorites and watch history in parallel; results are applied only if [token] still
 * matches the stored session.
 */
internal class AccountLibraryRefresh(
    private val viewModel: TvViewModel,
    private val token: String,
    private val authorization: String,
) {
    /**
     * Both fetches run in the caller's scope inside runCatching, so a failure in one still lets
     * the other's result apply. A failed or item-less response leaves its state unchanged.
     */
    suspend fun refresh(scope: CoroutineScope) {
        val favoriteTask = scope.async {
            runCatching { favoritesFetch(viewModel, authorization) }
        }
        val historyTask = scope.async {
            runCatching { watchHistoryFetch(viewModel, authorization) }
        }
        val favoriteResult = favoriteTask.await()
        val historyResult = historyTask.await()
        // Both awaits finish before this check, so a token change during either fetch discards
        // both results.
        if (viewModel.sessionStore.session.value?.accessToken != token) return
        favoriteResult.getOrNull()?.data?.items?.let { items ->
            viewModel.mutableFavorites.value = syncedFavoriteMovies(items)
        }
        // Only the first item per movie slug is kept. For example, watchTimeSeconds 600 and
        // durationSeconds 1200 give 600000 ms of 1200000 ms. A null duration gives durationMs 0,
        // and the item is kept whatever its progress.
        historyResult.getOrNull()?.data?.items?.let { items ->
            // Drops items watched to at least 96% when their duration is known.
            val continueWatchingEntries = items
                .filter { !(it.durationSeconds != null && !(it.progressPercent < 96.0)) }
                .distinctBy { it.movie.slug }
                .map { item ->
                    ContinueWatchingEntry(
                        movie = item.movie,
                        title = listOf(item.movie.name, item.episodeName).filter { it.isNotBlank() }.joinToString(" · "),
                        serverIndex = 0,
                        episodeIndex = 0,
                        serverName = item.serverName,
                        episodeSlug = item.episodeSlug,
                        episodeName = item.episodeName,
                        positionMs = item.watchTimeSeconds * 1000L,
                        durationMs = item.durationSeconds?.times(1000L) ?: 0L,
                        updatedAt = parseWatchHistoryTimestamp(item.watchedAt),
                    )
                }
            // Pending local entries, also one per slug, are passed with the synced list, and
            // mergeSyncedContinueWatching combines them.
            val pendingContinueWatching = viewModel.pendingWatchHistory.values
                .map { it.entry }
                .distinctBy { it.movie.slug }
            viewModel.mutableContinueWatching.value = mergeSyncedContinueWatching(continueWatchingEntries, pendingContinueWatching)
        }
    }
}

private suspend fun favoritesFetch(viewModel: TvViewModel, authorization: String) =
    viewModel.api.favorites(authorization)

private suspend fun watchHistoryFetch(viewModel: TvViewModel, authorization: String) =
    viewModel.api.watchHistory(authorization)
