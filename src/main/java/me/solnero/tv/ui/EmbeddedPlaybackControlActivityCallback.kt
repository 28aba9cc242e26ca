/*
 * A function object that forwards each call to noteControlActivity, passing along the header
 * visibility and activity states it holds.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class EmbeddedPlaybackControlActivityCallback(
    private val headerVisibleState: MutableState<Boolean>,
    private val headerActivityState: MutableIntState,
) : () -> Unit {
    override fun invoke() = noteControlActivity(headerVisibleState, headerActivityState)
}
