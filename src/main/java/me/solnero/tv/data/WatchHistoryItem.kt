/*
 * Stores one watch-history entry: the chosen episode and server, the playback position and
 * progress, and the movie.
 */
package me.solnero.tv.data

/**
 * Every field has a default, so an entry can be built with no arguments.
 */
data class WatchHistoryItem(
    val id: String = "",
    val episodeSlug: String = "",
    val episodeName: String = "",
    val serverName: String = "",
    val serverCode: String = "",
    val lang: String? = null,
    val watchPath: String? = null,
    val watchTimeSeconds: Long = 0,
    val durationSeconds: Long? = null,
    val progressPercent: Double = 0.0,
    val watchedAt: String = "",
    val movie: Movie = Movie(),
)
