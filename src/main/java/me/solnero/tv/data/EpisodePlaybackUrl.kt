/*
 * Holds the relay's HLS link and the episode id it belongs to.
 */
package me.solnero.tv.data

data class EpisodePlaybackUrl(
    val episodeId: String = "",
    val linkM3u8: String = "",
)
