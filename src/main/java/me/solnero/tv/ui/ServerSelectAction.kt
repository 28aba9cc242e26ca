/*
 * Click callback that passes its fixed chip index to the server-selection handler.
 */
package me.solnero.tv.ui

internal class ServerSelectAction(
    private val onSelectServer: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelectServer(index)
    }
}
