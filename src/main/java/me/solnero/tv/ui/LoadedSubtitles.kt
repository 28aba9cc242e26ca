/*
 * Holds primary and secondary subtitle tracks as key, label and cue list, all empty by default.
 */
package me.solnero.tv.ui

internal data class LoadedSubtitles(
    val primaryKey: String = "",
    val primaryLabel: String = "",
    val primary: List<SubtitleCue> = emptyList(),
    val secondaryKey: String = "",
    val secondaryLabel: String = "",
    val secondary: List<SubtitleCue> = emptyList()
)
