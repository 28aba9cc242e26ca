/*
 * Supports the TV player screen by building an HLS ExoPlayer with fixed network, buffering and
 * audio settings. It turns remote key presses into resume, play, pause and seek actions, and sizes
 * subtitles from the container size and whichever overlays are showing. Screen state reaches the
 * key handler through Compose state holders. Player reads go through guarded helpers that return
 * zero or a fallback instead of throwing. Callbacks are wrapped so their exceptions go to
 * Crashlytics, and source outcomes are logged to Firebase Analytics with logging failures ignored.
 */
package me.solnero.tv.ui

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.tv.material3.Text
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.solnero.tv.data.KkRelayResult
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.VsmovSourceResult

// While the resume prompt is shown, select/play keys accept it; otherwise keys map to remote actions.
private fun handleRemoteKey(
    resumeOnSelect: Boolean,
    player: ExoPlayer,
    resumePositionMs: Long,
    resumeAccepted: MutableState<Boolean>,
    resumeRequested: MutableState<Boolean>,
    resumeOffsetMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    controlsTimeout: MutableIntState,
    controlsHint: MutableState<Boolean>,
    event: KeyEvent,
): Boolean {
    // The resume check runs first, so select and play keys accept the prompt and are consumed
    // before they can be mapped to a remote action.
    if (resumeOnSelect && event.keyCode in setOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
        )
    ) {
        acceptResume(
            resumePositionMs,
            player,
            resumeAccepted,
            resumeRequested,
            resumeOffsetMs,
        )
        return true
    }
    val action = playerRemoteAction(event.keyCode, controlsVisible.value)
    // Returning false leaves the key unhandled, so other handlers still receive it.
    if (action == PlayerRemoteAction.NONE) return false
    // A held key (repeatCount above zero) seeks in 3 s steps for finer scrubbing, while a single
    // press jumps 10 s.
    val seekStepMs = if (event.repeatCount > 0) 3_000L else 10_000L
    when (action) {
        PlayerRemoteAction.TOGGLE_PLAYBACK -> if (player.isPlaying) player.pause() else player.play()
        // Clamped at zero: from 5,000 ms, a 10 s step back lands on 0 rather than -5,000.
        PlayerRemoteAction.SEEK_BACK -> player.seekTo((player.currentPosition - seekStepMs).coerceAtLeast(0L))
        PlayerRemoteAction.SEEK_FORWARD -> {
            val target = player.currentPosition + seekStepMs
            // Only a known positive duration bounds the target: at 55,000 ms of a 60,000 ms video,
            // a 10 s step lands on 60,000. C.TIME_UNSET is negative, so an unknown duration leaves
            // the target unbounded.
            val bounded = player.duration.takeIf { it > 0L }?.let(target::coerceAtMost) ?: target
            player.seekTo(bounded)
        }
        PlayerRemoteAction.NONE -> Unit
    }
    // Every handled action shows the controls again, so the user sees the effect of the seek or
    // toggle.
    revealControls(controlsVisible, controlsTimeout, controlsHint, true)
    return true
}

/**
 * Example: a 1,080 px container at 8 % gives 86.4 px. If the control bar is visible with 160 px
 * clearance, the result is raised to 160 px.
 */
internal fun resolveTvSubtitleBottomPx(
    containerHeightPx: Float,
    configuredBottomPercent: Int,
    controlBarVisible: Boolean,
    controlBarClearancePx: Float,
): Float {
    val requestedBottom = containerHeightPx * configuredBottomPercent.toFloat() / 100f
    return if (controlBarVisible) {
        maxOf(requestedBottom, controlBarClearancePx)
    } else {
        requestedBottom
    }
}

/**
 * Example: width 1,920, default 1,400 and reserved 400 give 1,120. Reserved 700 gives 520, which
 * is raised to the lower bound of 768 (40 % of the width).
 */
internal fun resolveTvSubtitleMaxWidthPx(
    containerWidthPx: Float,
    defaultMaxWidthPx: Float,
    promptVisible: Boolean,
    promptReservedEndPx: Float,
): Float {
    if (!promptVisible) return defaultMaxWidthPx
    // Capping the lower bound at the default keeps the coerceIn range valid, since coerceIn throws
    // when its minimum exceeds its maximum.
    val lowerBound = minOf(containerWidthPx * 0.4f, defaultMaxWidthPx)
    return (containerWidthPx - promptReservedEndPx * 2f).coerceIn(lowerBound, defaultMaxWidthPx)
}

/**
 * Picks one of two fixed layouts, depending only on whether external subtitle tracks exist.
 */
internal fun resolveTvVideoLayout(hasExternalSubtitleTracks: Boolean): TvVideoLayout =
    if (hasExternalSubtitleTracks) TvVideoLayout(true, 1.32f) else TvVideoLayout(false, 1f)

/**
 * Returns either the prepared player or the exception raised while building it.
 */
private fun createHlsPlayer(
    context: Context,
    source: PlaybackSource,
    title: String,
    playWhenReady: Boolean,
): PlayerCreation {
    // Declared outside the try, so the catch block can release a player that was built before a
    // later step threw.
    var player: ExoPlayer? = null
    return try {
        // The same singleton meter serves as the data source's transfer listener and as the
        // player's bandwidth meter, so measured throughput feeds track selection.
        val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context)
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(45_000)
            .setUserAgent("Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Safari/537.36")
            .setDefaultRequestProperties(requestHeaders(source.url))
        val dataSourceFactory = DefaultDataSource.Factory(context, upstream)
            .setTransferListener(bandwidthMeter)
        val mediaItem = MediaItem.Builder()
            .setUri(source.url)
            .setMimeType("application/x-mpegURL")
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .build()
        // Segment loads go through PngSegmentHlsDataSourceFactory, which wraps the default
        // factory. Failed loads use a minimum retry count of 4. Chunkless preparation lets the
        // player prepare from the playlist alone, without first loading segments.
        val hlsSource = HlsMediaSource.Factory(PngSegmentHlsDataSourceFactory(dataSourceFactory))
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(4))
            .setAllowChunklessPreparation(true)
            .createMediaSource(mediaItem)
        // The buffer holds between 20 s and 60 s. Playback starts once 1 s is buffered, or 4 s
        // after a rebuffer, and 10 s is kept behind the playhead. Time thresholds take priority
        // over size.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(20_000, 60_000, 1_000, 4_000)
            .setBackBuffer(10_000, false)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        player = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .build()
            .apply {
                // Passing true lets the player manage audio focus. Noisy handling pauses playback
                // when the audio output is disconnected. Network wake mode keeps the CPU and Wi-Fi
                // awake while streaming.
                setAudioAttributes(audioAttributes, true)
                setHandleAudioBecomingNoisy(true)
                setWakeMode(C.WAKE_MODE_NETWORK)
                setMediaSource(hlsSource)
                prepare()
                setPlayWhenReady(playWhenReady)
            }
        PlayerCreation(player)
    } catch (error: Exception) {
        // Errors during release are ignored, so the exception that gets returned is always the
        // original build failure.
        try {
            player?.release()
        } catch (_: Exception) {
        }
        PlayerCreation(error = error)
    }
}

/**
 * Chooses the fallback-server label or the selected-server label by isFallback, each followed by
 * the server name.
 */
private fun playerServerStatus(source: PlaybackSource): String =
    if (source.isFallback) "Máy chủ dự phòng: ${source.serverName}" else "Máy chủ đã chọn: ${source.serverName}"

/// Logs the kk-relay outcome to Firebase Analytics. Any failure while logging
/// is swallowed.
private fun logKkRelayOutcome(context: Context, result: KkRelayResult) {
    // Only the kind of result is logged; any data carried by Granted is not included.
    val outcome = when (result) {
        is KkRelayResult.Granted -> "relay"
        KkRelayResult.Refused -> "refused"
        KkRelayResult.Failed -> "failed"
    }
    runCatching {
        FirebaseAnalytics.getInstance(context.applicationContext).logEvent(
            "playback_relay",
            Bundle().apply {
                putString("provider", "kkphim")
                putString("outcome", outcome)
            },
        )
    }
}

/// Logs how a VSMov source was resolved (signed, direct or embed) to Firebase
/// Analytics.
private fun logVsmovDirect(context: Context, result: VsmovSourceResult) {
    val params = Bundle()
    // A signed direct source logs "signed" and an unsigned one logs "direct", both with the
    // subtitle count. An embed logs its reason.
    when (result) {
        is VsmovSourceResult.Direct -> {
            params.putString("outcome", if (result.source.signed) "signed" else "direct")
            params.putLong("subtitles", result.source.subtitles.size.toLong())
        }
        is VsmovSourceResult.Embed -> {
            params.putString("outcome", "embed")
            params.putString("reason", result.reason)
        }
    }
    logVsmovEvent(context, params)
}

/// Records that a VSMov direct source failed at playback and the embed was used
/// instead.
internal fun logVsmovFallback(context: Context, signed: Boolean) {
    val params = Bundle().apply {
        putString("outcome", "fallback_embed")
        putString("reason", "playback_error")
        putString("signed", signed.toString())
    }
    logVsmovEvent(context, params)
}

/**
 * Shared by both VSMov loggers, so every outcome uses the same event name. Any exception from
 * Firebase is discarded by runCatching.
 */
private fun logVsmovEvent(context: Context, parameters: Bundle) {
    runCatching {
        FirebaseAnalytics.getInstance(context.applicationContext)
            .logEvent("vsmov_direct", parameters)
    }
}

/**
 * Shown while the source is being prepared: a black full-screen box with the title and a message
 * naming the server.
 */
@Composable
private fun PlayerPreparing(source: PlaybackSource) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "ĐẢO PHIM",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(12.dp))
            Text("Đang chuẩn bị nguồn phát ${source.serverName}…", color = Color.White, fontSize = 14.sp)
        }
    }
}

/**
 * Negative positions and exceptions both yield the fallback, itself clamped to zero, so the result
 * is never negative.
 */
private fun Player.safePlayerPosition(fallback: Long = 0L): Long =
    try {
        currentPosition.takeIf { it >= 0L } ?: fallback.coerceAtLeast(0L)
    } catch (_: Exception) {
        fallback.coerceAtLeast(0L)
    }

/**
 * Returns 0 when the duration is unknown or reading it throws, so 0 stands for "no duration".
 */
private fun safePlayerDuration(player: Player): Long =
    try {
        player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
    } catch (_: Exception) {
        0L
    }

/**
 * Example: with current 0 and stored 120,000, before the initial resume is applied, the result is
 * 120,000. A stored value of 3,000 is not above 5 s, so it is ignored and current is returned.
 */
internal fun retainedRecoveryPosition(
    currentPositionMs: Long,
    storedPositionMs: Long,
    initialResumeApplied: Boolean,
): Long {
    val current = currentPositionMs.coerceAtLeast(0L)
    val stored = storedPositionMs.coerceAtLeast(0L)
    // Until the initial resume has been applied, keep the later of the stored and
    // current position.
    return if (!initialResumeApplied && stored > 5_000L) maxOf(current, stored) else current
}

private fun safelyReportProgress(
    callback: (PlaybackSource, Long, Long) -> Unit,
    source: PlaybackSource,
    position: Long,
    duration: Long,
) {
    // A zero or unknown duration skips the report, because no valid range exists to clamp the
    // position into.
    if (duration <= 0L) return
    try {
        // Example: a position of 7,300 ms with a 7,200 ms duration is reported as 7,200.
        callback(source, position.coerceIn(0L, duration), duration)
    } catch (error: Exception) {
        FirebaseCrashlytics.getInstance().apply {
            log("TV player progress callback failed")
            recordException(error)
        }
    }
}

/**
 * Any exception from the callback is logged under the operation name and recorded, so it never
 * reaches the caller.
 */
private fun safelyRunPlayerCallback(
    operation: String,
    crashlytics: FirebaseCrashlytics,
    callback: () -> Unit,
) {
    try {
        callback()
    } catch (error: Exception) {
        crashlytics.log("TV player callback failed: $operation")
        crashlytics.recordException(error)
    }
}
