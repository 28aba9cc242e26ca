/*
 * Pairs a playback URL with its PlaybackSourceKind, visible only within this file.
 */
package me.solnero.tv.data

private data class ResolvedPlaybackSource(
    val url: String,
    val kind: PlaybackSourceKind
)
