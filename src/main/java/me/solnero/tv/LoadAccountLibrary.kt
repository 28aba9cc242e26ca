/*
 * Fetches favorites and watch history in parallel and replaces the favorites and continue-watching
 * lists. Each request's failure is caught on its own, so a failed request or missing items leaves
 * that list unchanged while the other still updates.
 */
package me.solnero.tv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.FavoriteItem

internal suspend fun TvViewModel.loadAccountLibrary(authorization: String): Unit = coroutineScope {
    val favoriteRequest = async { runCatching { api.favorites(authorization) } }
    val historyRequest = async { runCatching { api.watchHistory(authorization) } }

    favoriteRequest.await().getOrNull()?.data?.items?.let { favorites ->
        mutableFavorites.value = favorites.map(FavoriteItem::movie)
    }

    historyRequest.await().getOrNull()?.data?.items
        // Skip entries that were watched almost to the end.
        ?.filterNot { item ->
            item.durationSeconds != null && !(item.progressPercent < 96.0)
        }
        ?.distinctBy { item -> item.movie.slug }
        ?.map { item ->
            ContinueWatchingEntry(
                movie = item.movie,
                title = listOf(item.movie.name, item.episodeName)
                    .filter(String::isNotBlank)
                    .joinToString(" · "),
                0,
                0,
                episodeSlug = item.episodeSlug,
                episodeName = item.episodeName,
                positionMs = item.watchTimeSeconds * 1000L,
                durationMs = (item.durationSeconds ?: 0L) * 1000L,
                updatedAt = System.currentTimeMillis()
            )
        }
        ?.let { cloudHistory ->
            mutableContinueWatching.value = cloudHistory
        }
}
