/*
 * Content-type lambda for server items that always returns null, and first reads items[index] so
 * that a bad index throws.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.MovieServer

internal class ServerItemContentType(private val items: List<MovieServer>) : (Int) -> Any? {
    // Server items carry no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
