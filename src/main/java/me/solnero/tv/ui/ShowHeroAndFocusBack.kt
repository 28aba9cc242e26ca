/*
 * Scrolls the detail view back to the top and waits 80 ms more. It then asks the back requester
 * for focus and swallows any failure that request throws.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun showHeroAndFocusBack(
    detailScrollState: ScrollState,
    backFocus: FocusRequester,
) {
    detailScrollState.animateScrollTo(0)
    delay(80)
    runCatching { backFocus.requestFocus() }
}
