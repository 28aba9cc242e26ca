/*
 * Supplies the body of a Compose DisposableEffect that ties refresh work to a lifecycle owner:
 * invoking it registers an ON_START observer that calls the view model, and the returned result
 * undoes that registration.
 */
package me.solnero.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import me.solnero.tv.data.DomainConfigRepository

internal class ObserverEffect(
  private val lifecycleOwner: LifecycleOwner,
  private val vm: TvViewModel,
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    // Refresh domain config and account library each time the screen starts.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_START) {
        DomainConfigRepository.refreshAsync()
        vm.refreshAccountLibrary()
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return object : DisposableEffectResult {
      override fun dispose() {
        // Without removal, each re-run of the effect would add another observer and repeat every
        // refresh on start.
        lifecycleOwner.lifecycle.removeObserver(observer)
      }
    }
  }
}
