/*
 * Playback command mapped from a remote key; NONE means the key maps to no command.
 */
package me.solnero.tv.ui

internal enum class EmbeddedRemoteAction {
    NONE,
    TOGGLE_PLAYBACK,
    PLAY,
    PAUSE,
}
