/*
 * Loads the primary subtitle track through loadSubtitleCached, sharing the caller's cache map.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.SubtitleTrack

private suspend fun loadPrimarySubtitles(
    track: SubtitleTrack,
    subtitleCache: MutableMap<String, List<SubtitleCue>>,
): List<SubtitleCue> {
    return loadSubtitleCached(track, subtitleCache)
}
