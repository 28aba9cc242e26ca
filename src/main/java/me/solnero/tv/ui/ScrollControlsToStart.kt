/*
 * Animates a scroll state back to offset zero, suspending until the animation finishes.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState

private suspend fun ScrollState.scrollControlsToStart() {
    animateScrollTo(0)
}
