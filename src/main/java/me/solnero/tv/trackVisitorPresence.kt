/*
 * Sends presence heartbeats driven by lifecycle state, with the signed-in user id and a screen
 * name derived from the route.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import me.solnero.tv.data.ACTIVE_VISITOR_HEARTBEAT_INTERVAL_MS
import me.solnero.tv.data.ActiveVisitorTracker

// Sends a presence heartbeat every 45 s while the lifecycle is at least STARTED.
internal suspend fun trackVisitorPresence(
  lifecycleOwner: LifecycleOwner,
  tracker: ActiveVisitorTracker,
  authState: State<TvAuthState>,
  route: MutableState<Route>,
) {
  // The loop is cancelled on STOP and restarted on START, so a beat goes out at once on each
  // return; both states are re-read every beat.
  lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
    while (true) {
      tracker.heartbeat(authState.value.session?.user?.id, route.value.getPresenceScreen())
      delay(ACTIVE_VISITOR_HEARTBEAT_INTERVAL_MS)
    }
  }
}
