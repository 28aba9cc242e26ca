/*
 * Loads the secondary subtitle track through loadSubtitleCached, using the same shared cache map.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.SubtitleTrack

private suspend fun loadSecondarySubtitles(
    track: SubtitleTrack,
    subtitleCache: MutableMap<String, List<SubtitleCue>>,
): List<SubtitleCue> {
    return loadSubtitleCached(track, subtitleCache)
}
