/*
 * Fetches hot movies and returns an empty list when the call fails or the data is null.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

class HotMoviesLoader(private val model: TvViewModel) {
    suspend operator fun invoke(): List<Movie> {
        return runCatching { model.api.hot().data?.items.orEmpty() }.getOrDefault(emptyList())
    }
}
