/*
 * Pairs a playback URL with its PlaybackSourceKind, visible only within this module.
 */
package me.solnero.tv.data

internal data class ResolvedPlaybackSource(
    val url: String,
    val kind: PlaybackSourceKind
)
