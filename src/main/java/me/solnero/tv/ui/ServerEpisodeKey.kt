/*
 * Builds a key from server key, episode slug, name and episodeIndex; a null slug or name becomes
 * empty, and the index keeps same-named episodes distinct.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Episode

internal class ServerEpisodeKey(
    private val episodes: List<Episode>,
    private val selectedServerKey: String,
) : (Int, Int) -> Any {
    override fun invoke(index: Int, episodeIndex: Int): Any {
        val episode = episodes[episodeIndex]
        return "$selectedServerKey:${episode.slug.orEmpty()}:${episode.name.orEmpty()}:$episodeIndex"
    }
}
