/*
 * On disposal, reports that timeline scrubbing has stopped, so a scrub in progress is not left
 * marked active.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult

private class TvPlayerControlsScrubbingDisposable(
    private val onTimelineScrubbingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onTimelineScrubbingChanged(false)
    }
}
