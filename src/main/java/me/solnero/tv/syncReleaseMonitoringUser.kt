/*
 * Tells release monitoring the signed-in user id, or null without a session.
 */
package me.solnero.tv

import androidx.compose.runtime.State

internal fun syncReleaseMonitoringUser(authState: State<TvAuthState>) {
  TvReleaseMonitoring.setUserId(authState.value.session?.user?.id)
}
