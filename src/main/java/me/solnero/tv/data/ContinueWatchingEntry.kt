/*
 * Saved playback point for resuming a title; progress is position over duration clamped to 0..1,
 * so 30000 of 120000 ms gives 0.25, and a zero or negative duration gives 0.
 */
package me.solnero.tv.data

data class ContinueWatchingEntry(
    val movie: Movie,
    val title: String,
    val serverIndex: Int,
    val episodeIndex: Int,
    val serverName: String = "",
    val episodeSlug: String,
    val episodeName: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
) {
    val progress: Float
        get() = if (durationMs > 0L) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
