/*
 * Maps remote key codes to player actions, and picks a seek step size from how often a held key
 * has repeated.
 */
package me.solnero.tv.ui

import android.view.KeyEvent

internal fun playerRemoteAction(keyCode: Int, controlsVisible: Boolean): PlayerRemoteAction =
    when {
        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> PlayerRemoteAction.TOGGLE_PLAYBACK
        // Once controls are visible, every key except play/pause yields NONE, so D-pad and Enter
        // no longer toggle or seek here.
        controlsVisible -> PlayerRemoteAction.NONE
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ->
            PlayerRemoteAction.TOGGLE_PLAYBACK
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> PlayerRemoteAction.SEEK_BACK
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> PlayerRemoteAction.SEEK_FORWARD
        keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ->
            PlayerRemoteAction.REVEAL_CONTROLS
        else -> PlayerRemoteAction.NONE
    }

// Seek step grows the longer a key is held down.
internal fun timelineScrubStepMs(repeatCount: Int): Long =
    when {
        // Thresholds are checked from largest down, so a repeatCount of 25 gives 60 s, 10 gives 30
        // s and 3 gives 10 s.
        repeatCount >= 20 -> 60_000L
        repeatCount >= 8 -> 30_000L
        else -> 10_000L
    }
