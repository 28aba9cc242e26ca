/*
 * Handles an error message from the embedded page. It logs the message to Crashlytics with the
 * server name and message each cut to 100 characters, and stores up to 180 characters as a custom
 * key. It then ends loading and publishes the full, uncut message as the error state.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState

import com.google.firebase.crashlytics.FirebaseCrashlytics

import me.solnero.tv.data.PlaybackSource

private class EmbeddedPlaybackErrorListener(
    private val crashlytics: FirebaseCrashlytics,
    private val source: PlaybackSource,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        crashlytics.log("TV embedded page error on ${source.serverName.take(100)}: ${message.take(100)}")
        crashlytics.setCustomKey("player_webview_last_error", message.take(180))
        loadingState.value = false
        errorState.value = message
    }
}
