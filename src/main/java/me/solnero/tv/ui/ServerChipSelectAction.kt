/*
 * Binds a server's index to the select callback as a handler with no arguments.
 */
package me.solnero.tv.ui

internal class ServerChipSelectAction(
    private val onSelectServer: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectServer(index)
    }
}
