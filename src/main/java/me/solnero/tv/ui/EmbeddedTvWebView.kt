/*
 * Lets the host notice remote use in web content without taking keys away from the page.
 */
package me.solnero.tv.ui

import android.content.Context
import android.view.KeyEvent
import android.webkit.WebView

/** Reports fresh remote key presses before the WebView dispatches them. */
internal class EmbeddedTvWebView(
    context: Context,
    private val onRemoteActivity: () -> Unit,
) : WebView(context) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN with repeatCount 0 counts, so a held key fires once rather than on
        // every repeat.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 &&
            isEmbeddedRemoteActivityKey(event.keyCode)
        ) {
            onRemoteActivity()
        }
        // The event is always passed on, whether or not the callback ran.
        return super.dispatchKeyEvent(event)
    }
}
