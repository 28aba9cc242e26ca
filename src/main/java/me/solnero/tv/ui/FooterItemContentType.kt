/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package me.solnero.tv.ui

internal class FooterItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
