/*
 * Requests the launch loader's exit once home loading finishes.
 */
package me.solnero.tv

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Keeps the launch loader on screen for at least 1.2 s after launch once loading is done.
internal suspend fun awaitLaunchExit(
  launchStartedAt: Long,
  state: State<HomeState>,
  launchLoaderVisible: MutableState<Boolean>,
  launchExitRequested: MutableState<Boolean>,
) {
  // Returns early while loading, when the loader is hidden, or when exit is already requested.
  if (state.value.loading || !launchLoaderVisible.value || launchExitRequested.value) return
  // Example: a launch 500 ms ago waits 700 ms, and after 1.2 s the wait clamps to 0.
  val remaining = (1_200L - (SystemClock.elapsedRealtime() - launchStartedAt)).coerceAtLeast(0L)
  delay(remaining)
  launchExitRequested.value = true
}
