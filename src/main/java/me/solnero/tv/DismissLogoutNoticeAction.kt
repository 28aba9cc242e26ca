/*
 * Wraps the view model's logout-notice dismissal as a no-argument callback.
 */
package me.solnero.tv

internal class DismissLogoutNoticeAction(private val vm: TvViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissLogoutNotice()
    }
}
