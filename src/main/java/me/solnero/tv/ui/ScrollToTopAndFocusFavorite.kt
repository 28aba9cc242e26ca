/*
 * Animates the detail scroll back to the top, waits 80 ms, then requests focus on the favorite
 * control and ignores any failure.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun scrollToTopAndFocusFavorite(
    detailScrollState: ScrollState,
    favoriteFocus: FocusRequester,
) {
    detailScrollState.animateScrollTo(0)
    delay(80)
    runCatching { favoriteFocus.requestFocus() }
}
