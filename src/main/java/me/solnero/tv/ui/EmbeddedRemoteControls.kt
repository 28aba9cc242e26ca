/*
 * Maps Android key codes to playback actions and decides which keys count as remote activity.
 */
package me.solnero.tv.ui

import android.view.KeyEvent

/**
 * Only the three media keys map to a command; any other code, D-pad included, yields NONE.
 */
internal fun embeddedRemoteAction(keyCode: Int): EmbeddedRemoteAction = when (keyCode) {
    KeyEvent.KEYCODE_MEDIA_PLAY -> EmbeddedRemoteAction.PLAY
    KeyEvent.KEYCODE_MEDIA_PAUSE -> EmbeddedRemoteAction.PAUSE
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> EmbeddedRemoteAction.TOGGLE_PLAYBACK
    else -> EmbeddedRemoteAction.NONE
}

/**
 * The media keys are listed too, so a media press both counts as activity and maps to an action.
 */
internal fun isEmbeddedRemoteActivityKey(keyCode: Int): Boolean = when (keyCode) {
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    KeyEvent.KEYCODE_BUTTON_A,
    KeyEvent.KEYCODE_MEDIA_PLAY,
    KeyEvent.KEYCODE_MEDIA_PAUSE,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    -> true
    else -> false
}
