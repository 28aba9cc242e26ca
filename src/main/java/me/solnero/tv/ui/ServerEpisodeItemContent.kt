/*
 * Renders an EpisodeCard for one lazy-list position, where items maps positions to indices into
 * episodes. Playability, selection and the focus requester come from comparing that episode index
 * with playableEpisodeIndices, selectedEpisode and episodeFocusIndex. Focus changes are mirrored
 * into the shared focusedEpisodeItemIndex.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import me.solnero.tv.data.Episode
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest

internal class ServerEpisodeItemContent(
    private val items: List<Int>,
    private val episodes: List<Episode>,
    private val movie: Movie,
    private val selectedServer: Int,
    private val playableEpisodeIndices: List<Int>,
    private val selectedEpisode: Int,
    private val onSelectEpisode: (Int) -> Unit,
    private val play: (PlaybackRequest) -> Unit,
    private val focusedEpisodeItemIndex: MutableIntState,
    private val episodeFocusIndex: Int,
    private val selectedEpisodeFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Two-step lookup: with items [4, 7], position 0 resolves to episodes[4], so every check
        // below uses 4, not 0.
        val episodeIndex = items[index]
        val episode = episodes[episodeIndex]
        // onPlay calls onSelectEpisode before play, so the selection is already recorded when play
        // runs.
        EpisodeCard(
            movie = movie,
            serverIndex = selectedServer,
            episodeIndex = episodeIndex,
            episode = episode,
            playable = episodeIndex in playableEpisodeIndices,
            selected = episodeIndex == selectedEpisode,
            onPlay = { request ->
                onSelectEpisode(episodeIndex)
                play(request)
            },
            modifier = Modifier
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // The stored value is an episode index, not a list position; clearing it
                        // only while it still matches keeps the newer card's index when this
                        // card's loss arrives afterwards.
                        focusedEpisodeItemIndex.intValue = episodeIndex
                    } else if (focusedEpisodeItemIndex.intValue == episodeIndex) {
                        // -1 means no episode card currently holds focus
                        focusedEpisodeItemIndex.intValue = -1
                    }
                }
                .then(if (episodeIndex == episodeFocusIndex) Modifier.focusRequester(selectedEpisodeFocus) else Modifier),
        )
    }
}
