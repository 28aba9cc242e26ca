/*
 * A function object that takes a WebView and a key event and passes them, with its Crashlytics
 * instance and header states, to handleEmbeddedMediaEvent. It returns that call's Boolean result,
 * so it can go wherever a two-argument handler returning Boolean is expected.
 */
package me.solnero.tv.ui

import android.view.KeyEvent
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class EmbeddedPlaybackMediaKeyHandler(
    private val crashlytics: FirebaseCrashlytics,
    private val headerVisibleState: MutableState<Boolean>,
    private val headerActivityState: MutableIntState,
) : (WebView, KeyEvent) -> Boolean {
    override fun invoke(webView: WebView, event: KeyEvent): Boolean = handleEmbeddedMediaEvent(
        crashlytics,
        headerVisibleState,
        headerActivityState,
        webView,
        event,
    )
}
