/*
 * Wraps the view model's start-or-continue update call as a no-argument callback.
 */
package me.solnero.tv

internal class StartOrContinueUpdateAction(private val vm: TvViewModel) : () -> Unit {
    override fun invoke() {
        vm.startOrContinueUpdate()
    }
}
