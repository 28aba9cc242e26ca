/*
 * One episode's fields, all nullable and defaulting to null, so partial data still constructs.
 */
package me.solnero.tv.data

data class Episode(
    val id: String? = null,
    val name: String? = null,
    val slug: String? = null,
    val linkM3u8: String? = null,
    val linkEmbed: String? = null,
    val subtitles: List<SubtitleTrack>? = null,
    val skipSegments: List<SkipSegment>? = null,
)
