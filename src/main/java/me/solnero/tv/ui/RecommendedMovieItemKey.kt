package me.solnero.tv.ui

private class RecommendedMovieItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Passes the item at this index to the key function; index must be in range.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
