/*
 * Reacts to the web renderer going away. It flags the renderer as failed and drops the held
 * WebView from state. It then records the crash flag as a custom key and reports a non-fatal
 * exception to Crashlytics whose message tells a crash apart from a reclaim.
 */
package me.solnero.tv.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.google.firebase.crashlytics.FirebaseCrashlytics

private class EmbeddedPlaybackRendererGoneListener(
    private val crashlytics: FirebaseCrashlytics,
    private val rendererFailedState: MutableState<Boolean>,
    private val webViewState: MutableState<WebView?>,
) : (Boolean) -> Unit {
    override fun invoke(crashed: Boolean) {
        rendererFailedState.value = true
        webViewState.value = null
        crashlytics.setCustomKey("player_webview_renderer_crashed", crashed)
        crashlytics.recordException(
            IllegalStateException(
                if (crashed) "TV embedded playback renderer crashed" else "TV embedded playback renderer was reclaimed",
            ),
        )
    }
}
