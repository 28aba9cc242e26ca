/*
 * Resets the player's Crashlytics custom keys when the screen's effect is disposed, so later crash
 * reports no longer carry the last movie, episode, server or error.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class PlayerScreenContextDisposable(
    private val crashlytics: FirebaseCrashlytics,
) : DisposableEffectResult {
    override fun dispose() {
        // Index keys are set to -1 and text keys to blank values, replacing them rather than
        // removing them.
        crashlytics.setCustomKey("player_context_active", false)
        crashlytics.setCustomKey("player_movie_slug", "")
        crashlytics.setCustomKey("player_episode_slug", "")
        crashlytics.setCustomKey("player_server", "")
        crashlytics.setCustomKey("player_source_index", -1)
        crashlytics.setCustomKey("player_server_index", -1)
        crashlytics.setCustomKey("player_episode_index", -1)
        crashlytics.setCustomKey("player_error_code", "")
    }
}
