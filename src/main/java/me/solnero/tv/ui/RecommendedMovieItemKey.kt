/*
 * Supplies a lazy list's item key by passing the index and its movie to a key function.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal class RecommendedMovieItemKey(
    private val key: (Int, Movie) -> Any,
    private val items: List<Movie>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
