/*
 * Turns an (index, movie) key function into an index-only key by looking up items[index].
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal class MovieRailItemKey(
    private val key: (Int, Movie) -> Any,
    private val items: List<Movie>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
