/*
 * Always returns null after reading items[index], giving every item one content type.
 */
package me.solnero.tv.ui

internal class ServerEpisodeItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
