/*
 * Gives every rail item content type null; an index outside items still throws.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal class MovieRailItemContentType(private val items: List<Movie>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
