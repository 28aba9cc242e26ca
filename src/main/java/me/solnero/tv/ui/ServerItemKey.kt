/*
 * Turns an (index, server) key function into an index-only key lambda by looking up the server at
 * that index.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.MovieServer

internal class ServerItemKey(
    private val key: (Int, MovieServer) -> Any,
    private val items: List<MovieServer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
