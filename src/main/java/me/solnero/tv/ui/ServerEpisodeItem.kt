/*
 * Renders one episode card in the episode list of the chosen server. The card gets a playback
 * request built from the movie, the selected server and the item's index. Only the first playable
 * episode carries the shared focus requester, so focus can be moved onto it.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import me.solnero.tv.data.Episode
import me.solnero.tv.data.Movie
import me.solnero.tv.data.playbackRequest

private class ServerEpisodeItem(
    private val items: List<Any?>,
    private val movie: Movie,
    private val selectedServer: Int,
    private val play: (Any?) -> Unit,
    private val firstPlayableEpisodeIndex: Int,
    private val firstEpisodeFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any entry that is not an Episode throws here.
        val episode = items[index] as Episode
        // The same index is passed as the card's position and to playbackRequest, so the list
        // order must match the server's episode order.
        EpisodeCard(
            movie,
            index,
            episode,
            playbackRequest(movie, selectedServer, index),
            play,
            if (index == firstPlayableEpisodeIndex) Modifier.focusRequester(firstEpisodeFocus) else Modifier,
        )
    }
}
