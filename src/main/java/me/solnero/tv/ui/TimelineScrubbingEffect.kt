/*
 * Disposal handle that reports scrubbing as ended when its effect leaves composition.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult

private class TimelineScrubbingEffect(
    private val onTimelineScrubbingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onTimelineScrubbingChanged(false)
    }
}
