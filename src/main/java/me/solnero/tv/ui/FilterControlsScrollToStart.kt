/*
 * Suspends while animating the scroll state back to its starting offset.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollToStart() {
    animateScrollTo(0)
}
