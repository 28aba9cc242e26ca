/*
 * A disposable result whose dispose does nothing, for effects that need no cleanup.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerScreenEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
