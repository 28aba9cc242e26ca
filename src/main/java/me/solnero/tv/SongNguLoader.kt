/*
 * Fetches movies flagged songNgu, newest modified first and capped at the given limit; a failure
 * or missing data returns an empty list.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

class SongNguLoader(
    private val model: TvViewModel,
    private val fallbackLimit: Int
) {
    suspend operator fun invoke(): List<Movie> {
        val filters = mapOf(
            "limit" to fallbackLimit.toString(),
            "songNgu" to "true",
            "sortField" to "modified.time",
            "sortType" to "desc"
        )
        return runCatching { model.api.filteredMovies(filters).data?.items.orEmpty() }
            .getOrDefault(emptyList())
    }
}
