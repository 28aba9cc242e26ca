/*
 * Animates the home scroll position back to zero, suspending until the animation ends.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollHomeToTop(homeScrollState: ScrollState) {
    homeScrollState.animateScrollTo(0)
}
