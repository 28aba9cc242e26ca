/*
 * Outcomes that a remote key press can lead to in the player.
 */
package me.solnero.tv.ui

internal enum class PlayerRemoteAction {
    NONE,
    REVEAL_CONTROLS,
    TOGGLE_PLAYBACK,
    SEEK_BACK,
    SEEK_FORWARD,
}
