/*
 * Removes the given lifecycle observer from its owner when the Compose effect is disposed, so the
 * observer stops getting events once the composable leaves.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class EmbeddedPlaybackObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
