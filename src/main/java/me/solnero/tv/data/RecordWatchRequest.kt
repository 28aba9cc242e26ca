/*
 * Watch-progress report for one episode on one server, with position and duration in seconds.
 */
package me.solnero.tv.data

data class RecordWatchRequest(
    val episodeSlug: String,
    val episodeName: String,
    val serverName: String,
    val serverCode: String = "",
    val lang: String? = null,
    val watchPath: String,
    val watchTimeSeconds: Long,
    val durationSeconds: Long,
)
