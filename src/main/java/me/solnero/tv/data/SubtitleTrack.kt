/*
 * Describes one subtitle track; by default its strings are empty, its format is "unknown" and it
 * is not the default track.
 */
package me.solnero.tv.data

data class SubtitleTrack(
    val id: String = "",
    val label: String = "",
    val language: String = "",
    val url: String = "",
    val format: String = "unknown",
    val isDefault: Boolean = false
)
