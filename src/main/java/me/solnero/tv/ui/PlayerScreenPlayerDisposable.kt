/*
 * Cleans up a player screen's ExoPlayer when its Compose effect is disposed. It reports the
 * current HLS progress, detaches the listener, releases the media session and finally releases the
 * player. Only a failed player release is logged to Crashlytics.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.solnero.tv.data.PlaybackSource

internal class PlayerScreenPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val mediaSession: MediaSession?,
    private val crashlytics: FirebaseCrashlytics,
    private val onProgress: (
        PlaybackSource,
        Long,
        Long,
    ) -> Unit,
    private val source: PlaybackSource,
    private val resumeAcceptedState: MutableState<Boolean>,
    private val resumeDismissedState: MutableState<Boolean>,
    private val recoveryPositionMsState: MutableLongState,
    private val resumeAppliedState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs before any release so the progress report still reads from a live player.
        reportCurrentHlsProgress(
            player,
            onProgress,
            source,
            resumeAcceptedState,
            resumeDismissedState,
            recoveryPositionMsState,
            resumeAppliedState,
        )
        // Each step is wrapped separately, so a throw in one does not skip the later releases.
        runCatching { player.removeListener(listener) }
        runCatching { mediaSession?.release() }
        runCatching { player.release() }
            .onFailure {
                crashlytics.log("TV player release failed")
                crashlytics.recordException(it)
            }
    }
}
