/*
 * Immutable description of one playable stream: its server, URL and kind, optional episode, plus
 * attached subtitles and skip segments; both indices default to -1 when not set.
 */
package me.solnero.tv.data

data class PlaybackSource(
    val serverName: String,
    val url: String,
    val episodeId: String? = null,
    val kind: PlaybackSourceKind = PlaybackSourceKind.HLS,
    val serverIndex: Int = -1,
    val episodeIndex: Int = -1,
    val isFallback: Boolean = false,
    val subtitles: List<SubtitleTrack> = emptyList(),
    val skipSegments: List<SkipSegment> = emptyList(),
    val isKkphim: Boolean = false,
    val vsmovEmbed: String? = null,
)
