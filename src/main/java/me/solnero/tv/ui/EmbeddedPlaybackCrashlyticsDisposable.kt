/*
 * When its Compose effect is disposed, resets the Crashlytics keys that describe the embedded web
 * player, marking it inactive and setting its host to an empty string.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.crashlytics.FirebaseCrashlytics

class EmbeddedPlaybackCrashlyticsDisposable(
    private val crashlytics: FirebaseCrashlytics,
) : DisposableEffectResult {
    override fun dispose() {
        crashlytics.setCustomKey("player_webview_active", false)
        crashlytics.setCustomKey("player_webview_host", "")
    }
}
