/*
 * Calls the view model's checkForUpdate unconditionally every time this callback is invoked.
 */
package me.solnero.tv

internal class CheckForUpdateAction(private val vm: TvViewModel) : () -> Unit {
    override fun invoke() {
        vm.checkForUpdate()
    }
}
