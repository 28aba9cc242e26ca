/*
 * A callable object: invoking it suspends until the given ScrollState finishes animating to offset
 * 0, so it must run inside a coroutine.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState

/**
 * Smoothly scrolls the home shell back to the top.
 */
internal class HomeContentScrollToTop(
    private val homeScrollState: ScrollState,
) {
    suspend operator fun invoke() {
        homeScrollState.animateScrollTo(0)
    }
}
