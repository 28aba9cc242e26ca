/*
 * Reacts to player events by updating shared Compose state: a loading flag, a one-time resume
 * seek, end-of-episode callbacks and source fallback on errors. Each error advances sourceIndex to
 * the next source until the list runs out, then the exception is recorded and finalError gets a
 * message naming the source count.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource

private class PlayerStateListener(
    private val request: PlaybackRequest,
    private val player: ExoPlayer,
    private val onFinished: () -> Unit,
    private val nextRequest: PlaybackRequest?,
    private val onPlayNext: (PlaybackRequest) -> Unit,
    private val loading: MutableState<Boolean>,
    private val resumeApplied: MutableState<Boolean>,
    private val crashlytics: FirebaseCrashlytics,
    private val source: PlaybackSource,
    private val sources: List<PlaybackSource>,
    private val sourceIndex: MutableIntState,
    private val finalError: MutableState<String>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        loading.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
        // The resume seek happens once, on the first ready state, and only for saved positions
        // over five seconds, so 3000 ms starts from zero while 60000 ms seeks there.
        if (playbackState == Player.STATE_READY && !resumeApplied.value && request.resumePositionMs > 5000L) {
            player.seekTo(request.resumePositionMs)
            resumeApplied.value = true
        }
        // Completion is reported before the next episode, if any, is requested.
        if (playbackState == Player.STATE_ENDED) {
            onFinished()
            nextRequest?.let(onPlayNext)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Keys are set before logging so a recorded exception carries the movie, episode, server
        // and index.
        crashlytics.setCustomKey("player_movie_slug", request.movie.slug)
        crashlytics.setCustomKey("player_episode_slug", request.episodeSlug)
        crashlytics.setCustomKey("player_server", source.serverName)
        crashlytics.setCustomKey("player_source_index", sourceIndex.intValue)
        crashlytics.setCustomKey("player_error_code", error.errorCodeName)
        // With three sources, failures at index 0 and 1 fall back; at index 2 the failure is
        // final.
        if (sourceIndex.intValue + 1 < sources.size) {
            crashlytics.log("TV player source failed; attempting fallback")
            sourceIndex.intValue += 1
        } else {
            crashlytics.log("TV player failed after exhausting all sources")
            crashlytics.recordException(error)
            loading.value = false
            finalError.value = "Không phát được tập này từ ${sources.size} máy chủ."
        }
    }
}
