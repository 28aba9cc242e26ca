/*
 * Adapts an (index, item) key function into an index-only key lookup.
 */
package me.solnero.tv.ui

internal class ServerEpisodeItemKey<T>(
    private val items: List<T>,
    private val key: (Int, T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
