/*
 * Holds a validated direct playback source: master URL, signed flag, filtered subtitles.
 */
package me.solnero.tv.data

data class VsmovDirectSource(
    val master: String,
    val signed: Boolean,
    val subtitles: List<SubtitleTrack>
)
