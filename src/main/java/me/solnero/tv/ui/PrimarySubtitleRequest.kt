/*
 * Loads the primary track's cues, yielding an empty list if loading throws.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.SubtitleTrack

private class PrimarySubtitleRequest(
    private val primary: SubtitleTrack,
) {
    suspend fun load(): List<SubtitleCue> = runCatching { loadSubtitle(primary) }.getOrDefault(emptyList())
}
