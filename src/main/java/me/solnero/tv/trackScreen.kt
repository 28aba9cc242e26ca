/*
 * Reports the current route as release-monitoring screen context and as a Firebase Analytics
 * screen_view event with parameters derived from the route.
 */
package me.solnero.tv

import androidx.compose.runtime.MutableState
import com.google.firebase.analytics.FirebaseAnalytics

internal fun trackScreen(analytics: FirebaseAnalytics, route: MutableState<Route>) {
  TvReleaseMonitoring.setCurrentScreen(route.value.releaseScreenContext())
  analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, route.value.analyticsParameters())
}
