/*
 * Turns a list index into a key by applying key to that item.
 */
package me.solnero.tv.ui

internal class FooterItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
