/*
 * Reacts to ExoPlayer events for one playback source by writing into Compose state that the screen
 * reads. Playback state changes drive the loading flag, apply the pending resume seek once, and
 * fire the finish and next-episode callbacks once when playback ends. Errors are tagged for
 * Crashlytics and then handled by the first path that matches: a token refresh for denied
 * protected HLS, a KK relay request, a VSMOV switch to the embed, a retry of the same source, or a
 * final message for the viewer. No path switches to another server.
 */
package me.solnero.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.isProtectedHlsUrl
import me.solnero.tv.data.shouldAskKkRelay

internal class PlayerScreenPlayerListener(
    private val player: ExoPlayer,
    private val crashlytics: FirebaseCrashlytics,
    private val onFinished: () -> Unit,
    private val nextRequest: PlaybackRequest?,
    private val loadingState: MutableState<Boolean>,
    private val resumeAcceptedState: MutableState<Boolean>,
    private val resumeDismissedState: MutableState<Boolean>,
    private val resumeAppliedState: MutableState<Boolean>,
    private val recoveryPositionMsState: MutableLongState,
    private val onPlayNext: (PlaybackRequest) -> Unit,
    private val request: PlaybackRequest,
    private val source: PlaybackSource,
    private val context: Context,
    private val sourceIndexState: MutableIntState,
    private val tokenRefreshRequestIdState: MutableIntState,
    private val sourceRetryCountState: MutableIntState,
    private val kkRelayActiveState: MutableState<Boolean>,
    private val kkRelayAskedState: MutableState<Boolean>,
    private val kkRelayFailureCodeState: MutableIntState,
    private val kkRelayRequestIdState: MutableIntState,
    private val vsmovPlaybackState: MutableState<VsmovPlayback?>,
    private val finalErrorState: MutableState<String?>,
    private val recoveryPlayWhenReadyState: MutableState<Boolean>,
) : Player.Listener {
    private var endedHandled = false

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle counts as loading along with buffering, so the spinner also shows before the first
        // prepare and after an error stops the player.
        loadingState.value =
            playbackState == Player.STATE_BUFFERING ||
                playbackState == Player.STATE_IDLE
        // The resume seek waits for READY and for the viewer to accept or dismiss the resume
        // choice. It runs at most once until the applied flag is cleared.
        if (
            playbackState == Player.STATE_READY &&
            (resumeAcceptedState.value || resumeDismissedState.value) &&
            !resumeAppliedState.value
        ) {
            // Positions of 5000 ms or less are not sought to: a stored 3000 ms leaves playback
            // where it is, and the applied flag is still set.
            if (recoveryPositionMsState.longValue > 5000L) {
                player.seekTo(recoveryPositionMsState.longValue)
            }
            resumeAppliedState.value = true
        }
        // The flag stops repeated ENDED reports from firing the callbacks twice.
        if (playbackState == Player.STATE_ENDED && !endedHandled) {
            endedHandled = true
            runCatching { onFinished() }
                .onFailure {
                    crashlytics.log("TV player callback failed: finish HLS playback")
                    crashlytics.recordException(it)
                }
            // The next episode still opens if onFinished threw, because each callback has its own
            // catch.
            nextRequest?.let { next ->
                runCatching { onPlayNext(next) }
                    .onFailure {
                        crashlytics.log("TV player callback failed: open next HLS episode")
                        crashlytics.recordException(it)
                    }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        crashlytics.setCustomKey("player_movie_slug", request.movie.slug)
        crashlytics.setCustomKey("player_episode_slug", request.episodeSlug)
        crashlytics.setCustomKey("player_server", source.serverName)
        crashlytics.setCustomKey("player_source_index", sourceIndexState.intValue)
        crashlytics.setCustomKey("player_error_code", error.errorCodeName)
        // The recovery position is recomputed before any branching, so every recovery path below
        // resumes from the same point. The stored value is the fallback when the player position
        // cannot be read.
        recoveryPositionMsState.longValue = retainedRecoveryPosition(
            currentPositionMs = player.safePlayerPosition(recoveryPositionMsState.longValue),
            storedPositionMs = recoveryPositionMsState.longValue,
            initialResumeApplied = resumeAppliedState.value,
        )
        // When protected HLS is denied and the episode id is not blank, a fresh token is requested
        // instead of a retry. The return exits onPlayerError itself because let is inline, so
        // every later branch is skipped.
        source.episodeId
            ?.takeIf { it.isNotBlank() }
            ?.takeIf {
                isProtectedHlsUrl(source.url) &&
                    playbackHttpResponseCode(error) in setOf(401, 403)
            }
            ?.let {
                loadingState.value = true
                crashlytics.log("TV protected HLS access denied; refreshing playback token")
                // A new id on each denial makes every refresh request differ from the one before.
                tokenRefreshRequestIdState.intValue++
                return
            }
        // The retry count feeds into the decision, so the same error code can map to a different
        // action after earlier retries.
        val failureAction = playerFailureAction(error.errorCode, sourceRetryCountState.intValue)
        if (
            source.shouldAskKkRelay(
                relayActive = kkRelayActiveState.value,
                usedForCurrentRequest = kkRelayAskedState.value,
                failureAction = failureAction,
            )
        ) {
            // Marking the relay as asked before returning is what usedForCurrentRequest sees on
            // the next error for this request.
            kkRelayAskedState.value = true
            kkRelayFailureCodeState.intValue = error.errorCode
            loadingState.value = true
            crashlytics.log("TV KKPhim direct playback failed; asking for the relay")
            kkRelayRequestIdState.intValue++
            return
        }
        // Only the Direct form of the VSMOV state carries a source. Any other form gives null and
        // skips this fallback.
        val directVsmovSource =
            (vsmovPlaybackState.value as? VsmovPlayback.Direct)?.source
        // A VSMOV direct stream that would otherwise wait for the viewer falls back to the embed
        // of the same episode.
        if (
            failureAction == PlayerFailureAction.WAIT_FOR_VIEWER &&
            directVsmovSource != null
        ) {
            crashlytics.log("TV VSMOV master failed; playing the same episode's embed")
            crashlytics.recordException(error)
            logVsmovFallback(context, directVsmovSource.signed)
            vsmovPlaybackState.value = VsmovPlayback.Embed
            return
        }
        when (failureAction) {
            PlayerFailureAction.RETRY_CURRENT_SOURCE -> {
                // The incremented count is what playerFailureAction receives on the next failure.
                sourceRetryCountState.intValue++
                loadingState.value = true
                crashlytics.setCustomKey(
                    "player_retry_count",
                    sourceRetryCountState.intValue,
                )
                crashlytics.log(
                    "TV player transient failure; retrying selected source " +
                        "${sourceRetryCountState.intValue}/$MaxCurrentSourceRetries",
                )
                runCatching {
                    // The player seeks back only when the resume choice is settled and a position
                    // is known. The seek comes before prepare, so playback restarts at that point.
                    if (
                        (resumeAcceptedState.value || resumeDismissedState.value) &&
                        recoveryPositionMsState.longValue > 0L
                    ) {
                        player.seekTo(recoveryPositionMsState.longValue)
                    }
                    player.prepare()
                    player.playWhenReady = true
                }.onFailure {
                    // If re-preparing throws, the spinner stops and a message names the same
                    // server.
                    loadingState.value = false
                    finalErrorState.value =
                        "Máy chủ ${source.serverName} chưa thể tiếp tục phát. " +
                            "App vẫn giữ nguyên máy chủ bạn đã chọn."
                    crashlytics.log(
                        "TV player retry failed; waiting for viewer without server switch",
                    )
                    crashlytics.recordException(it)
                }
            }

            PlayerFailureAction.WAIT_FOR_VIEWER -> {
                loadingState.value = false
                finalErrorState.value =
                    playerFailureMessage(source.serverName, error.errorCode)
                crashlytics.log(
                    "TV player source failed; waiting for viewer without server switch",
                )
                crashlytics.recordException(error)
            }

            else -> Unit
        }
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        // Keeps the latest play-when-ready value, whatever the reason for the change.
        recoveryPlayWhenReadyState.value = playWhenReady
    }
}
