package me.solnero.tv.ui

import me.solnero.tv.data.Movie

/**
 * Every item reports a null content type, so all cells share one type.
 */
class MovieGridItemContentType(
    private val items: List<Movie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is still read so the index is bounds-checked.
        items[index]
        return null
    }
}
