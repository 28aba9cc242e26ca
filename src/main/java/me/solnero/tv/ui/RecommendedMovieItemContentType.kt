package me.solnero.tv.ui

internal class RecommendedMovieItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    // No content type: the item is only read, then null is returned.
    override fun invoke(index: Int): Any? {
        // Throws on an out-of-range index before returning null.
        items[index].let { return null }
    }
}
