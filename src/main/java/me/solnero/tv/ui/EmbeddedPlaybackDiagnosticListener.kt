/*
 * Cuts a diagnostic string to 180 characters once, then sends that same text to logcat, the
 * Crashlytics log and a Crashlytics custom key, so all three hold identical text.
 */
package me.solnero.tv.ui

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

private class EmbeddedPlaybackDiagnosticListener(
    private val crashlytics: FirebaseCrashlytics,
) : (String) -> Unit {
    override fun invoke(diagnostic: String) {
        val bounded = diagnostic.take(180)
        Log.w("SolneRoEmbedded", bounded)
        crashlytics.log("TV embedded diagnostic: $bounded")
        crashlytics.setCustomKey("player_webview_last_diagnostic", bounded)
    }
}
