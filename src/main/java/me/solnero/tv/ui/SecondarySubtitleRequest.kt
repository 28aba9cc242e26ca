/*
 * Loads a secondary track's cues; any thrown failure yields an empty list.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.SubtitleTrack

private class SecondarySubtitleRequest(
    private val track: SubtitleTrack,
) {
    suspend fun load(): List<SubtitleCue> = runCatching { loadSubtitle(track) }.getOrDefault(emptyList())
}
