/*
 * Holds the API reply for a source; missing fields default to empty, false or null.
 */
package me.solnero.tv.data

data class VsmovSourceResponse(
    val episodeId: String = "",
    val master: String = "",
    val signed: Boolean = false,
    val expiresAt: String? = null,
    val subtitles: List<SubtitleTrack>? = null
)
