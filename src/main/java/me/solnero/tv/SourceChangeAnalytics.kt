/*
 * Logs a player_source_change analytics event when the player switches from one playback source to
 * another.
 */
package me.solnero.tv

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import me.solnero.tv.data.PlaybackSource

internal class SourceChangeAnalytics(
    private val analytics: FirebaseAnalytics,
    private val current: Route,
) : (PlaybackSource, PlaybackSource) -> Unit {
    override fun invoke(previous: PlaybackSource, selected: PlaybackSource) {
        Bundle().run {
            // The parameter pairs are built from the current player request and both sources, then
            // each is put into the bundle as a string before logging. current must be a
            // Route.Player, or this cast throws.
            (current as Route.Player).request.analyticsSourceChangeParameters(previous, selected)
                .forEach { (key, value) -> putString(key, value) }
            analytics.logEvent(PlaybackSourceChangeEvent, this)
        }
    }
}
