/*
 * Holds a movie, its ordered playback sources, the selected server and episode, and a resume
 * offset.
 */
package me.solnero.tv.data

data class PlaybackRequest(
    val movie: Movie,
    val sources: List<PlaybackSource>,
    val title: String,
    val serverIndex: Int,
    val episodeIndex: Int,
    val episodeSlug: String,
    val episodeName: String,
    val resumePositionMs: Long = 0L,
)
