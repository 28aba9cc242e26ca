/*
 * Never returns on its own, so it stops only when the calling coroutine is cancelled; each call
 * reads the State anew, so the newest refresh lambda runs.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/** Refreshes once immediately, then checks each minute, refreshing only while scrolled less than 80 px. */
internal class HomeContentStaleRefresher(
    private val homeScrollState: ScrollState,
    private val currentRefreshIfStale: State<() -> Unit>,
) {
    suspend operator fun invoke() {
        currentRefreshIfStale.value()
        while (true) {
            delay(60_000L)
            // Example: an offset of 120 skips this tick, while 0 refreshes.
            if (homeScrollState.value < 80) currentRefreshIfStale.value()
        }
    }
}
