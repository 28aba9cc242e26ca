/*
 * Calls the view model's refreshHomeIfStale and then checkForUpdateIfStale, in that order.
 */
package me.solnero.tv

internal class RefreshHomeAction(private val vm: TvViewModel) : () -> Unit {
    override fun invoke() {
        vm.refreshHomeIfStale()
        vm.checkForUpdateIfStale()
    }
}
