/*
 * Wraps the view model's update dismissal as a no-argument callback.
 */
package me.solnero.tv

internal class DismissUpdateAction(private val vm: TvViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissUpdate()
    }
}
