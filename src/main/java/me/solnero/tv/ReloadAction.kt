/*
 * Wraps the view model's reload as a no-argument UI callback.
 */
package me.solnero.tv

internal class ReloadAction(private val vm: TvViewModel) : () -> Unit {
  override fun invoke() {
    vm.reload()
  }
}
