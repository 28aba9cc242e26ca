/*
 * A disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult

class EmbeddedPlaybackEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
