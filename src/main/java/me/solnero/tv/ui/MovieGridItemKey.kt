/*
 * Looks up the movie at an index and asks the supplied key function for that cell's key.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

class MovieGridItemKey(
    private val key: (Int, Movie) -> Any,
    private val items: List<Movie>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
