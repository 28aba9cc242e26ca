/*
 * Forces the launch exit request after 8 seconds, without checking loading state.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun requestExitAfterDelay(launchExitRequested: MutableState<Boolean>) {
  delay(8_000L)
  launchExitRequested.value = true
}
