/*
 * Scrolls home back to the top, waits 120 ms, then asks the hero play button for focus.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun navigateDownToHero(
    homeScrollState: ScrollState,
    heroPlayFocus: FocusRequester,
) {
    homeScrollState.animateScrollTo(0)
    delay(120L)
    // If requestFocus throws, the error is caught and ignored.
    runCatching { heroPlayFocus.requestFocus() }
}
