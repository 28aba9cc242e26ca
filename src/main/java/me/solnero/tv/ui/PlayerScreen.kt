/*
 * Holds tuning constants for video playback, subtitle layout and subtitle parsing, plus the text
 * style used to draw subtitles.
 */
package me.solnero.tv.ui

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.KkRelayResult
import me.solnero.tv.data.Movie
import me.solnero.tv.data.MovieViewWatchGate
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.PlaybackSourceKind
import me.solnero.tv.data.RuntimeDomainConfig
import me.solnero.tv.data.SkipSegment
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.SubtitleTrack
import me.solnero.tv.data.TvSubtitleMode
import me.solnero.tv.data.TvSubtitleSettings
import me.solnero.tv.data.TvSubtitleSettingsOptions
import me.solnero.tv.data.TvSubtitleSettingsStore
import me.solnero.tv.data.VsmovSourceResult
import me.solnero.tv.data.isFirstPartyHost
import me.solnero.tv.data.isProtectedHlsUrl
import me.solnero.tv.data.mergeVsmovSubtitles
import me.solnero.tv.data.nextPlaybackRequest
import me.solnero.tv.data.protectedHlsRefreshDelayMs
import me.solnero.tv.data.requestKkRelay
import me.solnero.tv.data.requestVsmovSource
import me.solnero.tv.data.resolveFirstPartySubtitleUrls
import me.solnero.tv.data.resolveTvSubtitleMode

private const val TvUserAgent =
    "Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Safari/537.36"

private val TvPlayerControlsFadeHeight = 34.dp
private const val TvFullscreenVideoCropScale = 1.32f
private val TvSubtitleControlsGap = 8.dp
private val TvSubtitleMaxWidth = 980.dp
private val TvPlayerPromptEndPadding = 42.dp
private val TvSubtitlePromptGap = 16.dp
private const val TvSubtitleShiftMs = 180
private const val TvSubtitleMinWidthFraction = .4f
private const val TvSubtitleLogTag = "SolneRoSubtitle"
const val PlayerConnectTimeoutMs = 15_000
const val PlayerReadTimeoutMs = 45_000
/**
 * All buffer values are in milliseconds: the 20 s minimum stays below the 60 s maximum, and the 1
 * s and 4 s start thresholds are both smaller than the minimum.
 */
const val PlayerMaxBufferMs = 60_000
const val PlayerMinBufferMs = 20_000
const val PlayerBackBufferMs = 10_000
const val PlayerBufferForPlaybackMs = 1_000
const val MaxCurrentSourceRetries = 2
const val PlayerBufferAfterRebufferMs = 4_000
/**
 * These two intervals are typed Long, unlike the Int buffer limits above.
 */
private const val PlayerProgressIntervalMs = 15_000L
private const val PlayerTelemetryIntervalMs = 30_000L
/**
 * 3 * 1024 * 1024 is 3,145,728 bytes, which is 3 MiB.
 */
private const val MaxSubtitleBytes = 3 * 1024 * 1024
/**
 * A black shadow offset 2 px right and 2 px down with a 5 px blur gives subtitles a dark edge.
 */
private val subtitleTextStyle = TextStyle(
    shadow = Shadow(
        color = Color.Black,
        offset = Offset(2f, 2f),
        blurRadius = 5f,
    ),
)

// Matches a cue timing line "start --> end", with optional hours and "," or "." before the milliseconds.
private val cueTimingRegex = Regex("((?:\\d{1,2}:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})\\s*-->\\s*((?:\\d{1,2}:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})")

// Matches brace-enclosed override tags that contain a backslash, such as "{\an8}".
private val subtitleOverrideTagRegex = Regex("\\{[^}\\r\\n\\\\]*\\\\[^}\\r\\n]*\\}")

/*
 * Wraps the TV player's caller-owned Compose state holders in small getters and setters, and
 * builds a few player actions on them: stepping to the next server candidate, reporting HLS
 * progress, swapping in a fresh URL for an expired protected stream, revealing the controls and
 * accepting a resume offer. Each action takes the individual state objects it touches rather than
 * holding state itself, so the caller owns every value. Progress reporting, URL refresh and resume
 * acceptance all write the shared recovery position. URL refreshes go through a caller-supplied
 * mutex, so only one runs at a time.
 */
/**
 * Each accessor reads its holder's current value directly, so a read made during composition
 * subscribes the caller to later changes.
 */
internal fun serverIndex(state: MutableIntState): Int = state.intValue

private fun sourceIndex(state: MutableIntState): Int = state.intValue

internal fun qualityIndex(state: MutableIntState): Int = state.intValue

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingUrl(state: MutableState<String?>): String? = state.value

private fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun revealCount(state: MutableIntState): Int = state.intValue

private fun isControlsFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSourcesOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSourcesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isEpisodesOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setEpisodesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun subtitleSettings(state: MutableState<TvSubtitleSettings>): TvSubtitleSettings = state.value

internal fun playback(state: MutableState<VsmovPlayback>): VsmovPlayback = state.value

private fun resolvedUrl(state: MutableState<String?>): String? = state.value

private fun isBuffering(state: MutableState<Boolean>): Boolean = state.value

private fun setBuffering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isResumeAccepted(state: MutableState<Boolean>): Boolean = state.value

private fun setResumeAccepted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isResumeDeclined(state: MutableState<Boolean>): Boolean = state.value

private fun setResumeDeclined(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isInitialResumeApplied(state: MutableState<Boolean>): Boolean = state.value

internal fun setInitialResumeApplied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun recoveryPosition(state: MutableLongState): Long = state.longValue

private fun shouldResumePlaying(state: MutableState<Boolean>): Boolean = state.value

internal fun setShouldResumePlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isKkRelaySource(state: MutableState<Boolean>): Boolean = state.value

private fun setKkRelaySource(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRecovering(state: MutableState<Boolean>): Boolean = state.value

internal fun setRecovering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun subtitleIndex(state: MutableIntState): Int = state.intValue

private fun reportTick(state: MutableIntState): Int = state.intValue

/**
 * The writers match the accessors above: each one sets its holder's value directly.
 */
internal fun setServerIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setRecoveryPosition(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setPendingUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setResolvedUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setRevealCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun moveToFallbackManually(
    serverCandidates: List<PlaybackSource>,
    crashlytics: FirebaseCrashlytics,
    source: PlaybackSource,
    serverIndexState: MutableIntState,
    onManualServerChange: (PlaybackSource, PlaybackSource) -> Unit
) {
    // getOrNull yields null past the end of the list, so on the last candidate nothing happens: no
    // log, no index change and no callback. For example, with three candidates and index 2, it
    // looks up index 3 and returns.
    val fallback = serverCandidates.getOrNull(serverIndex(serverIndexState) + 1) ?: return
    // Server names are cut to 100 characters each, which keeps the log line bounded however long
    // the names are.
    crashlytics.log(
        "TV viewer manually switched from ${source.serverName.take(100)} to ${fallback.serverName.take(100)}"
    )
    // The index moves before the callback runs, so it stays advanced even if the callback throws.
    setServerIndex(serverIndexState, serverIndex(serverIndexState) + 1)
    // A failing callback is logged and recorded in Crashlytics instead of being rethrown, so the
    // switch itself still stands.
    try {
        onManualServerChange(source, fallback)
    } catch (e: Exception) {
        crashlytics.log("TV player callback failed: report manual server change")
        crashlytics.recordException(e)
    }
}

internal fun focusIndex(state: MutableIntState): Int = state.intValue

internal fun reportCurrentHlsProgress(
    player: ExoPlayer,
    onProgress: (PlaybackSource, Long, Long) -> Unit,
    source: PlaybackSource,
    resumeAcceptedState: MutableState<Boolean>,
    resumeDeclinedState: MutableState<Boolean>,
    recoveryPositionState: MutableLongState,
    initialResumeAppliedState: MutableState<Boolean>
) {
    // Progress is held back until the resume choice has been made.
    val holdProgress = !isResumeAccepted(resumeAcceptedState) && !isResumeDeclined(resumeDeclinedState)
    // The position comes from the player, with the stored recovery position passed as the
    // fallback, and is weighed against the stored value. Whether the stored value is kept depends
    // on whether the initial resume has been applied or the offer was declined.
    val position = retainedRecoveryPosition(
        player.safePlayerPosition(recoveryPosition(recoveryPositionState)),
        recoveryPosition(recoveryPositionState),
        isInitialResumeApplied(initialResumeAppliedState) || isResumeDeclined(resumeDeclinedState)
    )
    // The recovery position is written even while progress is held back, so it stays current
    // before the viewer answers the resume offer.
    setRecoveryPosition(recoveryPositionState, position)
    if (!holdProgress) {
        // This runs only once the viewer has accepted or declined the resume offer.
        safelyReportProgress(onProgress, source, position, safePlayerDuration(player))
    }
}

/**
 * Fetches a fresh URL for an expired protected HLS stream and swaps it in.
 * Returns true when the failed URL is no longer the one playing or has been replaced.
 */
private suspend fun refreshProtectedSource(
    mutex: Mutex,
    source: PlaybackSource,
    currentSource: PlaybackSource,
    player: ExoPlayer,
    kkRelayState: MutableState<Boolean>,
    resolvedUrlState: MutableState<String?>,
    recoveryPositionState: MutableLongState,
    initialResumeAppliedState: MutableState<Boolean>,
    resumeDeclinedState: MutableState<Boolean>,
    shouldResumePlayingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    pendingUrlState: MutableState<String?>
): Boolean = mutex.withLock {
    // A missing or blank episode id means there is nothing to refetch, so the refresh reports
    // failure.
    val episodeId = source.episodeId?.trim()?.takeIf { it.isNotEmpty() } ?: return@withLock false
    val failedUrl = source.url.trim()
    // Only protected HLS URLs are refreshed. Any other failed URL returns false at once.
    if (!isProtectedHlsUrl(failedUrl)) return@withLock false
    // On a relay source, any relay result other than Granted, or a Granted result without a URL,
    // ends the refresh with false.
    val refreshedUrl = if (isKkRelaySource(kkRelayState)) {
        (requestKkRelay(episodeId) as? KkRelayResult.Granted)?.url ?: return@withLock false
    } else {
        // Network or parse errors from the API become null here rather than escaping the lock.
        val playbackUrl = runCatching { SolneRoApi.create().episodePlaybackUrl(episodeId) }.getOrNull()
        // A response naming a different episode is rejected. A response with a blank episode id is
        // accepted as matching.
        if (playbackUrl == null ||
            (playbackUrl.episodeId.isNotBlank() && playbackUrl.episodeId != episodeId)
        ) {
            return@withLock false
        }
        playbackUrl.linkM3u8.trim()
    }
    // The resolved URL wins over the source URL when deciding what is playing now.
    val playingUrl = resolvedUrl(resolvedUrlState) ?: currentSource.url
    // If another URL is already playing, for example one an earlier refresh swapped in, the
    // failure is stale. True is returned without touching any state.
    if (playingUrl != failedUrl) return@withLock true
    // A refresh that returns the same URL, or one that is no longer protected, is treated as
    // failed.
    if (refreshedUrl == failedUrl || !isProtectedHlsUrl(refreshedUrl)) return@withLock false
    // The playback position is captured before the URL changes, so the new stream can pick up from
    // it.
    setRecoveryPosition(
        recoveryPositionState,
        retainedRecoveryPosition(
            player.safePlayerPosition(recoveryPosition(recoveryPositionState)),
            recoveryPosition(recoveryPositionState),
            isInitialResumeApplied(initialResumeAppliedState) || isResumeDeclined(resumeDeclinedState)
        )
    )
    // The player's play-when-ready flag is remembered for after the reload. If reading it throws,
    // the previously stored choice is kept.
    setShouldResumePlaying(
        shouldResumePlayingState,
        runCatching { player.playWhenReady }.getOrDefault(shouldResumePlaying(shouldResumePlayingState))
    )
    // The initial-resume flag is cleared, so it no longer counts as applied for the new URL.
    setInitialResumeApplied(initialResumeAppliedState, false)
    // Loading is set and any pending URL is dropped before the resolved URL changes last, so
    // observers of the resolved URL already see the loading state.
    setLoading(loadingState, true)
    setPendingUrl(pendingUrlState, null)
    setResolvedUrl(resolvedUrlState, refreshedUrl)
    true
}

private fun positionSnapshot(state: MutableLongState): Long = state.longValue

private fun subtitleUrl(state: MutableState<String?>): String? = state.value

private fun subtitleLabel(state: MutableState<String?>): String? = state.value

private fun loadedSubtitles(state: MutableState<LoadedSubtitles>): LoadedSubtitles = state.value

private fun enabledSubtitleKeys(state: MutableState<Set<String>>): Set<String> = state.value

private fun episodeFocusIndex(state: MutableIntState): Int = state.intValue

private fun sourceFocusIndex(state: MutableIntState): Int = state.intValue

private fun revealControls(
    controlsVisibleState: MutableState<Boolean>,
    revealCountState: MutableIntState,
    controlsFocusedState: MutableState<Boolean>,
    requestFocus: Boolean
) {
    setControlsVisible(controlsVisibleState, true)
    // The counter goes up on every reveal, even when the controls are already visible, so
    // observers see a change each time.
    setRevealCount(revealCountState, revealCount(revealCountState) + 1)
    if (requestFocus) {
        setControlsFocused(controlsFocusedState, true)
    }
}

private fun acceptResume(
    positionMs: Long,
    player: ExoPlayer,
    resumeAcceptedState: MutableState<Boolean>,
    initialResumeAppliedState: MutableState<Boolean>,
    recoveryPositionState: MutableLongState
) {
    // Marking the resume as both accepted and applied ends the hold on progress reports. Storing
    // positionMs as the recovery position means later position checks start from the chosen point
    // before the seek and play.
    setResumeAccepted(resumeAcceptedState, true)
    setInitialResumeApplied(initialResumeAppliedState, true)
    setRecoveryPosition(recoveryPositionState, positionMs)
    player.seekTo(positionMs)
    player.play()
}

/*
 * Supports the TV player screen by building an HLS ExoPlayer with fixed network, buffering and
 * audio settings. It turns remote key presses into resume, play, pause and seek actions, and sizes
 * subtitles from the container size and whichever overlays are showing. Screen state reaches the
 * key handler through Compose state holders. Player reads go through guarded helpers that return
 * zero or a fallback instead of throwing. Callbacks are wrapped so their exceptions go to
 * Crashlytics, and source outcomes are logged to Firebase Analytics with logging failures ignored.
 */
// While the resume prompt is shown, select/play keys accept it; otherwise keys map to remote actions.
private fun handleRemoteKey(
    resumeOnSelect: Boolean,
    player: ExoPlayer,
    resumePositionMs: Long,
    resumeAccepted: MutableState<Boolean>,
    initialResumeApplied: MutableState<Boolean>,
    recoveryPositionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    revealCount: MutableIntState,
    controlsFocused: MutableState<Boolean>,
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
            initialResumeApplied,
            recoveryPositionMs,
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
        PlayerRemoteAction.REVEAL_CONTROLS, PlayerRemoteAction.NONE -> Unit
    }
    // Every handled action shows the controls again, so the user sees the effect of the seek or
    // toggle.
    revealControls(controlsVisible, revealCount, controlsFocused, true)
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
    val lowerBound = minOf(containerWidthPx * TvSubtitleMinWidthFraction, defaultMaxWidthPx)
    return (containerWidthPx - promptReservedEndPx * 2f).coerceIn(lowerBound, defaultMaxWidthPx)
}

/**
 * Picks one of two fixed layouts, depending only on whether external subtitle tracks exist.
 */
internal fun resolveTvVideoLayout(hasExternalSubtitleTracks: Boolean): TvVideoLayout =
    if (hasExternalSubtitleTracks) TvVideoLayout(true, TvFullscreenVideoCropScale) else TvVideoLayout(false, 1f)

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
            .setConnectTimeoutMs(PlayerConnectTimeoutMs)
            .setReadTimeoutMs(PlayerReadTimeoutMs)
            .setUserAgent(TvUserAgent)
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
            .setBufferDurationsMs(PlayerMinBufferMs, PlayerMaxBufferMs, PlayerBufferForPlaybackMs, PlayerBufferAfterRebufferMs)
            .setBackBuffer(PlayerBackBufferMs, false)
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
internal fun Player.safePlayerPosition(fallback: Long = 0L): Long =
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

/*
 * Draws the TV player's control overlay on a Media3 Player: a focusable timeline the D-pad scrubs,
 * time labels, and a row of rewind, play/pause, fast-forward and optional subtitle buttons. Scrub
 * state lives in values remembered per player: a pending position, timeline focus, and a resume
 * flag. These are handed to beginOrUpdateScrub, commitScrub and cancelScrub on key presses,
 * clicks, focus loss and Back. The pending position takes priority over the caller's
 * currentPositionMs, so the bar and labels show the target before any seek. Focus moves along
 * explicit links between the timeline and the buttons, using requesters the caller supplies.
 */
/**
 * The caller owns the four button focus requesters so it can move focus into the controls. When
 * upFocus is null, Up from the timeline is not redirected and falls to default focus search.
 * currentPositionMs comes from the caller, so the bar advances only as the caller recomposes with
 * new values.
 */
@Composable
private fun TvPlayerControls(
    player: Player,
    currentPositionMs: Long,
    rewindFocus: FocusRequester,
    playPauseFocus: FocusRequester,
    fastForwardFocus: FocusRequester,
    subtitleFocus: FocusRequester,
    upFocus: FocusRequester?,
    subtitleMode: TvSubtitleMode,
    subtitlesAvailable: Boolean,
    onOpenSubtitleMenu: () -> Unit,
    onTimelineScrubbingChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A duration that is not positive is treated as unknown: progress stays at 0 and fast-forward
    // is not clamped.
    val duration = safePlayerDuration(player)
    // Keyed on player, so passing a different player starts with a fresh requester and no pending
    // scrub.
    val timelineFocusRequester = remember(player) { FocusRequester() }
    val isTimelineFocused = remember(player) { mutableStateOf(false) }
    // Null means no scrub is in progress; a value is a position chosen with left/right that has
    // not yet been applied to the player.
    val scrubPositionMs = remember(player) { mutableStateOf<Long?>(null) }
    val resumeAfterScrub = remember(player) { mutableStateOf(false) }

    // For example, playback at 60000 with a pending scrub at 90000 draws the bar and the left
    // label at 90000.
    val displayedPositionMs = scrubPositionMs.value ?: currentPositionMs
    // Example: 90000 of 3600000 gives 0.025. coerceIn keeps the fill inside the track if the
    // position ever exceeds the duration.
    val progress = if (duration > 0L) {
        (displayedPositionMs.toFloat() / duration).coerceIn(0f, 1f)
    } else {
        // Avoids dividing by a zero or negative duration.
        0f
    }
    // Back cancels only while the timeline is focused and a scrub is pending; otherwise Back goes
    // to other handlers.
    BackHandler(enabled = isTimelineFocused.value && scrubPositionMs.value != null) {
        cancelScrub(
            onScrubbing = onTimelineScrubbingChanged,
            player = player,
            scrubState = scrubPositionMs,
            wasPlayingState = resumeAfterScrub,
        )
        // requestFocus can throw when the requester is not attached to a node, so a failure is
        // ignored instead of crashing the Back press.
        runCatching {
            playPauseFocus.requestFocus()
        }
    }

    // Tell the caller scrubbing has ended when the controls leave composition.
    DisposableEffect(Unit) {
        // Reports false even if no scrub was ever started, so the caller can always reset its
        // scrubbing flag.
        onDispose {
            onTimelineScrubbingChanged(false)
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.90f),
                    ),
                ),
            )
            .padding(
                start = 42.dp,
                top = TvPlayerControlsFadeHeight,
                end = 42.dp,
                bottom = 18.dp,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A click on the timeline commits the pending position, the same as OK in the key handler
        // below.
        Surface(
            onClick = {
                commitScrub(
                    player = player,
                    onScrubbing = onTimelineScrubbingChanged,
                    scrubState = scrubPositionMs,
                    wasPlayingState = resumeAfterScrub,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .focusRequester(timelineFocusRequester)
                .focusProperties {
                    // Down from the timeline always targets play/pause. Up is overridden only when
                    // the caller gave a target.
                    down = playPauseFocus
                    upFocus?.let { up = it }
                }
                .onFocusChanged { state ->
                    isTimelineFocused.value = state.isFocused

                    // Losing focus with a pending position commits it rather than discarding it,
                    // so leaving the bar by any route applies the seek. The Up and Down branches
                    // below commit before moving focus, so they reach here with null.
                    if (!state.isFocused && scrubPositionMs.value != null) {
                        commitScrub(
                            player = player,
                            onScrubbing = onTimelineScrubbingChanged,
                            scrubState = scrubPositionMs,
                            wasPlayingState = resumeAfterScrub,
                        )
                    }
                }
                // Left/right scrub the timeline; OK, up and down commit the pending position.
                .onPreviewKeyEvent { event ->
                    val native = event.nativeKeyEvent

                    // Only key-down events are handled; key-up is passed on. Holding a key sends
                    // repeated ACTION_DOWN events with a rising repeatCount.
                    if (native.action != KeyEvent.ACTION_DOWN) {
                        return@onPreviewKeyEvent false
                    }

                    // A preview handler runs before the Surface's own key handling, so consuming
                    // OK here keeps the key from also reaching the Surface's click handling.
                    when (native.keyCode) {
                        // Passes the current duration, live position and the key's repeatCount,
                        // with direction -1 for moving backward.
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            beginOrUpdateScrub(
                                durationMs = duration,
                                positionMs = currentPositionMs,
                                scrubState = scrubPositionMs,
                                player = player,
                                onScrubbing = onTimelineScrubbingChanged,
                                wasPlayingState = resumeAfterScrub,
                                direction = -1,
                                stepIndex = native.repeatCount,
                            )
                            // Consumed so the press scrubs instead of moving focus out of the
                            // timeline.
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Same as left but with direction 1 for moving forward.
                            beginOrUpdateScrub(
                                durationMs = duration,
                                positionMs = currentPositionMs,
                                scrubState = scrubPositionMs,
                                player = player,
                                onScrubbing = onTimelineScrubbingChanged,
                                wasPlayingState = resumeAfterScrub,
                                direction = 1,
                                stepIndex = native.repeatCount,
                            )
                            true
                        }

                        // OK and Enter both apply the pending position.
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            commitScrub(
                                player = player,
                                onScrubbing = onTimelineScrubbingChanged,
                                scrubState = scrubPositionMs,
                                wasPlayingState = resumeAfterScrub,
                            )
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // The seek is committed before focus moves, so the focus-loss handler
                            // finds no pending position.
                            commitScrub(
                                player = player,
                                onScrubbing = onTimelineScrubbingChanged,
                                scrubState = scrubPositionMs,
                                wasPlayingState = resumeAfterScrub,
                            )

                            // Without an up target, returning false lets default focus search
                            // handle Up after the commit.
                            if (upFocus != null) {
                                runCatching { upFocus.requestFocus() }
                                true
                            } else {
                                false
                            }
                        }

                        // Down commits, then moves focus explicitly to play/pause, matching the
                        // focusProperties link.
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            commitScrub(
                                player = player,
                                onScrubbing = onTimelineScrubbingChanged,
                                scrubState = scrubPositionMs,
                                wasPlayingState = resumeAfterScrub,
                            )
                            runCatching { playPauseFocus.requestFocus() }
                            true
                        }

                        else -> false
                    }
                }
                .semantics(mergeDescendants = false) {
                    // Built from the displayed position, so a screen reader announces the pending
                    // scrub target rather than the playing position.
                    contentDescription =
                        "Thanh thời gian ${formatPlayerTime(displayedPositionMs)} " +
                        "trên ${formatPlayerTime(duration)}"
                },
            shape = ClickableSurfaceDefaults.shape(
                shape = RoundedCornerShape(14.dp),
            ),
            scale = ClickableSurfaceDefaults.scale(
                focusedScale = 1f,
            ),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.Transparent,
                focusedContainerColor = Color.White.copy(alpha = 0.12f),
                pressedContainerColor = Color.White.copy(alpha = 0.16f),
            ),
        ) {
            // Padded 8dp on each side so the playhead, centred on the fill's end, is not clipped
            // at 0 or full progress.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
            ) {
                val centerY = size.height / 2f
                val startX = 0f
                val endX = size.width
                // The bar thickens from 4dp to 5dp while focused; the playhead grows the same way
                // below.
                val barHeight = if (isTimelineFocused.value) 5.dp.toPx() else 4.dp.toPx()
                val top = centerY - barHeight / 2f
                // Example: a 1000px track at progress 0.025 puts the fill end and playhead at
                // 25px.
                val progressX = startX + (endX - startX) * progress
                val radius = barHeight / 2f

                drawRoundRect(
                    color = Color.White.copy(alpha = 0.24f),
                    topLeft = Offset(startX, top),
                    size = Size(endX - startX, barHeight),
                    cornerRadius = CornerRadius(radius, radius),
                )

                // The fill width is progressX, so it is zero at the start; it is white when
                // focused and lavender otherwise.
                drawRoundRect(
                    color = if (isTimelineFocused.value) Color.White else Color(0xFFCFC7FF),
                    topLeft = Offset(startX, top),
                    size = Size(progressX - startX, barHeight),
                    cornerRadius = CornerRadius(radius, radius),
                )

                val playheadWidth = if (isTimelineFocused.value) 6.dp.toPx() else 5.dp.toPx()
                val playheadHeight = if (isTimelineFocused.value) 21.dp.toPx() else 17.dp.toPx()

                // Centred on progressX, so half of the playhead extends past the track at either
                // end.
                drawRoundRect(
                    color = if (isTimelineFocused.value) Color.White else Color(0xFFE7E1FF),
                    topLeft = Offset(
                        x = progressX - playheadWidth / 2f,
                        y = centerY - playheadHeight / 2f,
                    ),
                    size = Size(playheadWidth, playheadHeight),
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                )
            }
        }

        Spacer(modifier = Modifier.height(3.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = formatPlayerTime(displayedPositionMs),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 11.sp,
            )

            // The hint appears only while the timeline is focused. It switches to yellow text once
            // a scrub is pending, prompting OK to play.
            if (isTimelineFocused.value) {
                Text(
                    text = if (scrubPositionMs.value != null) {
                        "◀  ▶  Chọn thời gian  •  OK để phát"
                    } else {
                        "◀  ▶  Tua trên thanh thời gian"
                    },
                    color = if (scrubPositionMs.value != null) {
                        PanelYellow
                    } else {
                        Color.White.copy(alpha = 0.78f)
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Text(
                text = formatPlayerTime(duration),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 11.sp,
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rewind clamps at 0. For example, a position of 4000 seeks to 0, not -6000.
            PlayerControlButton(
                icon = Icons.Filled.Replay10,
                contentDescription = "Lùi 10 giây",
                focusRequester = rewindFocus,
                upFocusRequester = timelineFocusRequester,
                modifier = Modifier.focusProperties {
                    right = playPauseFocus
                    up = timelineFocusRequester
                },
                onClick = {
                    player.seekTo(max(player.currentPosition - 10_000L, 0L))
                },
            )

            Spacer(modifier = Modifier.width(14.dp))

            // player.isPlaying is read directly, not as Compose state, so the icon and label
            // refresh only when this composable recomposes.
            PlayerControlButton(
                icon = if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (player.isPlaying) "Tạm dừng" else "Tiếp tục",
                focusRequester = playPauseFocus,
                upFocusRequester = timelineFocusRequester,
                emphasized = true,
                modifier = Modifier.focusProperties {
                    left = rewindFocus
                    right = fastForwardFocus
                    up = timelineFocusRequester
                },
                onClick = {
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                },
            )

            Spacer(modifier = Modifier.width(14.dp))

            // Fast-forward clamps to a known duration. With duration 600000 and position 595000,
            // it seeks to 600000. With an unknown duration, it seeks by the full 10000.
            PlayerControlButton(
                icon = Icons.Filled.Forward10,
                contentDescription = "Tới 10 giây",
                focusRequester = fastForwardFocus,
                upFocusRequester = timelineFocusRequester,
                modifier = Modifier.focusProperties {
                    left = playPauseFocus
                    // The right link exists only when the subtitle button is drawn; otherwise it
                    // would point at a requester with no node.
                    if (subtitlesAvailable) {
                        right = subtitleFocus
                    }
                    up = timelineFocusRequester
                },
                onClick = {
                    val nextPosition = player.currentPosition + 10_000L
                    player.seekTo(
                        if (duration > 0L) min(nextPosition, duration) else nextPosition,
                    )
                },
            )

            // Shown only when subtitles exist. Its label follows the mode, and it is marked active
            // for ON and DUAL.
            if (subtitlesAvailable) {
                Spacer(modifier = Modifier.width(14.dp))

                PlayerControlButton(
                    icon = Icons.Filled.Subtitles,
                    contentDescription = when (subtitleMode) {
                        TvSubtitleMode.ON -> "Phụ đề đang bật"
                        TvSubtitleMode.DUAL -> "Phụ đề song ngữ"
                        TvSubtitleMode.OFF -> "Bật phụ đề"
                    },
                    focusRequester = subtitleFocus,
                    upFocusRequester = timelineFocusRequester,
                    active = subtitleMode != TvSubtitleMode.OFF,
                    modifier = Modifier.focusProperties {
                        // Left returns to fast-forward; with no right link, Right falls to default
                        // focus search.
                        left = fastForwardFocus
                        up = timelineFocusRequester
                    },
                    onClick = onOpenSubtitleMenu,
                )
            }
        }
    }

}

/*
 * Implements D-pad timeline scrubbing for a Media3 Player, plus two TV Material buttons used on
 * the player screen. The caller owns the scrub state in two MutableState holders. One is a
 * nullable pending position, where null means no scrub is active. The other is a flag recording
 * whether playback was running before the scrub began. beginOrUpdateScrub opens or advances a
 * scrub, and commitScrub or cancelScrub must then close it, clearing the pending position,
 * reporting onScrubbing(false) and resuming playback only if it had been playing.
 */
private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the pending scrub position; a null result means no scrub is in progress.
 */
private fun scrubValue(state: MutableState<Long?>): Long? = state.value

private fun wasPlayingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setScrubPosition(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setWasPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The first scrub step pauses playback and remembers whether it was playing.
private fun beginOrUpdateScrub(
    durationMs: Long,
    positionMs: Long,
    scrubState: MutableState<Long?>,
    player: Player,
    onScrubbing: (Boolean) -> Unit,
    wasPlayingState: MutableState<Boolean>,
    direction: Int,
    stepIndex: Int,
) {
    // Without a positive duration there is no range to clamp to, so the step is ignored entirely
    // and playback is neither paused nor reported as scrubbing.
    if (durationMs <= 0L) return
    val currentScrub = scrubValue(scrubState)
    if (currentScrub == null) {
        setWasPlaying(wasPlayingState, player.isPlaying)
        player.pause()
        onScrubbing(true)
    }
    // Later steps build on the pending position, not on the player's position. For example, if the
    // step is 10000 ms and direction is -1 at 60000 ms, the first call stores 50000 and the next
    // 40000. Results are clamped to 0..durationMs.
    val base = currentScrub ?: positionMs
    setScrubPosition(scrubState, (base + direction * timelineScrubStepMs(stepIndex)).coerceIn(0L, durationMs))
}

private fun commitScrub(
    player: Player,
    onScrubbing: (Boolean) -> Unit,
    scrubState: MutableState<Long?>,
    wasPlayingState: MutableState<Boolean>,
) {
    // Seeks only when a position is pending, so committing with no active scrub just resets the
    // state.
    scrubValue(scrubState)?.let { player.seekTo(it) }
    setScrubPosition(scrubState, null)
    onScrubbing(false)
    // Playback restarts only if it was running before the scrub; the flag is then cleared so the
    // next scrub starts fresh.
    if (wasPlayingValue(wasPlayingState)) player.play()
    setWasPlaying(wasPlayingState, false)
}

private fun cancelScrub(
    onScrubbing: (Boolean) -> Unit,
    player: Player,
    scrubState: MutableState<Long?>,
    wasPlayingState: MutableState<Boolean>,
) {
    // Drops the pending position without seeking, so the player keeps the position it had when the
    // scrub began. Playback is then restored the same way as in commitScrub.
    setScrubPosition(scrubState, null)
    onScrubbing(false)
    if (wasPlayingValue(wasPlayingState)) player.play()
    setWasPlaying(wasPlayingState, false)
}

@Composable
private fun PlayerControlButton(
    icon: ImageVector,
    contentDescription: String,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // D-pad up moves focus to the given target and consumes the key event.
    val onMoveUp = remember(upFocusRequester) {
        { event: androidx.compose.ui.input.key.KeyEvent ->
            val nativeEvent = event.nativeKeyEvent
            // Only the key-down is matched, and the key-up falls through. With no upFocusRequester
            // every key goes on to the default focus handling.
            if (
                upFocusRequester != null &&
                nativeEvent.action == KeyEvent.ACTION_DOWN &&
                nativeEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP
            ) {
                // requestFocus throws when the requester is not attached to a node. The failure is
                // swallowed and the key is still consumed.
                runCatching { upFocusRequester.requestFocus() }
                true
            } else {
                false
            }
        }
    }
    Button(
        onClick = onClick,
        modifier = modifier.then(Modifier.focusRequester(focusRequester)).onPreviewKeyEvent(onMoveUp),
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = when {
                // active takes precedence over emphasized. Both only change the unfocused look,
                // because a focused button always shows white with black content.
                active -> Color.White.copy(alpha = 0.22f)
                emphasized -> Color.White.copy(alpha = 0.14f)
                else -> Color.Transparent
            },
            contentColor = if (active) PanelYellow else Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(12.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (emphasized) 30.dp else 25.dp),
        )
    }
}

private fun formatPlayerTime(milliseconds: Long): String {
    // Negative input counts as zero and sub-second remainders are dropped. For example, 3725000 ms
    // gives 3725 s, which prints as 1:02:05, while 65000 ms prints as 1:05 with no hour field.
    val totalSeconds = milliseconds.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%d:%02d", minutes, seconds)
    }
}

@Composable
private fun ResumePlaybackButton(
    positionMs: Long,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onResume: () -> Unit,
) {
    Button(
        onClick = onResume,
        modifier = modifier.then(Modifier.focusRequester(focusRequester)),
        shape = ButtonDefaults.shape(RoundedCornerShape(5.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.92f),
            contentColor = Color(0xFF151515),
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 15.dp, bottom = 12.dp)
    ) {
        Text(
            text = "Xem tiếp từ ${formatPlayerTime(positionMs)}",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black
        )
        Spacer(Modifier.width(10.dp))
        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Black)
    }
}

/*
 * Two private composables for the player screen: a button that skips a SkipSegment and a
 * full-screen error panel. The skip button takes its FocusRequester from the caller, so the caller
 * decides when focus moves onto it. Pressing the button only calls onSkip. The error panel's
 * buttons depend on which callbacks are non-null, and neither composable holds any state.
 */
// Button that skips the current segment; falls back to a default label when the segment has none.
@Composable
private fun SkipSegmentButton(
    segment: SkipSegment,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onSkip: () -> Unit
) {
    // The focus requester is chained after the caller's modifier, so the caller's modifiers come
    // first. The caller should call requestFocus only once this button is composed, because an
    // unattached FocusRequester throws.
    Button(
        onClick = onSkip,
        modifier = modifier.focusRequester(focusRequester),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(5.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.92f),
            contentColor = Color(0xFF151515),
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black
        ),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 15.dp, bottom = 12.dp)
    ) {
        // ifBlank catches both empty and whitespace-only labels, so a label of "  " also gets the
        // default text. The explicit black color overrides the button's contentColor, so the text
        // looks the same focused or not.
        Text(
            segment.label.ifBlank { "Bỏ qua đoạn này" },
            color = Color.Black,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(10.dp))
        // The icon is decorative, so it has a null contentDescription and the label carries the
        // meaning. Its tint is fixed black to match the text.
        Icon(
            Icons.Default.SkipNext,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Black
        )
    }
}


// Full-screen error panel; retry and next-source buttons appear only when their callbacks are given.
@Composable
private fun PlayerFailure(
    message: String,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    onUseNextSource: (() -> Unit)? = null
) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(20.dp))
            // Buttons run left to right as retry, next source, then back. Back is the only one
            // always shown, so with both callbacks null the row holds just back.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (onRetry != null) Button(onClick = onRetry) { Text("Thử lại") }
                if (onUseNextSource != null) Button(onClick = onUseNextSource) { Text("Đổi nguồn") }
                Button(onClick = onBack) { Text("Quay lại") }
            }
        }
    }
}

/*
 * Loads subtitle cues for the player: a primary and optional secondary track are fetched in
 * parallel, each through a caller-supplied cache keyed by track id and URL. Fetching runs on the
 * IO dispatcher and tries each resolved first-party URL in turn. Failures become an empty cue
 * list, except cancellation, which propagates, and oversize responses, which are logged to
 * Crashlytics before yielding empty. Label and language helpers normalize track metadata for
 * display and matching.
 */
private suspend fun loadSelectedSubtitles(
    primary: SubtitleTrack?,
    secondary: SubtitleTrack?,
    cache: MutableMap<String, List<SubtitleCue>>
): LoadedSubtitles {
    // Without a primary, any secondary track is ignored and an empty result is returned.
    if (primary == null) return LoadedSubtitles()
    return coroutineScope {
        // Load the primary and the optional secondary track in parallel.
        val primaryDeferred = async { loadSubtitleCached(primary, cache) }
        val secondaryDeferred = secondary?.let { track -> async { loadSubtitleCached(track, cache) } }
        LoadedSubtitles(
            primaryKey = subtitleTrackKey(primary),
            primaryLabel = primary.label,
            primary = primaryDeferred.await(),
            secondaryKey = secondary?.let { subtitleTrackKey(it) }.orEmpty(),
            secondaryLabel = secondary?.label.orEmpty(),
            secondary = secondaryDeferred?.await().orEmpty()
        )
    }
}

internal suspend fun loadSubtitleCached(
    track: SubtitleTrack,
    cache: MutableMap<String, List<SubtitleCue>>
): List<SubtitleCue> {
    val key = subtitleTrackKey(track)
    // A cache hit returns without loading; empty results are never stored, so a failed track is
    // fetched again on the next call.
    cache[key]?.let { return it }
    val cues = loadSubtitleOrEmpty(track)
    if (cues.isNotEmpty()) {
        // Drop the first entry so the cache holds at most 8 tracks.
        if (cache.size >= 8 && !cache.containsKey(key)) {
            // With an insertion-ordered map such as LinkedHashMap, the first key is the oldest
            // entry.
            cache.keys.firstOrNull()?.let(cache::remove)
        }
        cache[key] = cues
    }
    return cues
}

internal fun subtitleTrackKey(track: SubtitleTrack): String {
    val stableUrl = track.url.trim()
    // For example, id " abc " and url "x.srt" give "abc::x.srt", while a blank id gives just
    // "x.srt".
    return track.id.trim().takeIf(String::isNotBlank)?.let { safeId -> "$safeId::$stableUrl" } ?: stableUrl
}

/**
 * For example, a blank label with language "EN-US" lowercases to "en-us" and gives "Tiếng Anh",
 * "fr" gives "FR", and a blank language gives "Phụ đề".
 */
internal fun subtitleTrackLabel(track: SubtitleTrack): String =
    track.label.trim().takeIf(String::isNotBlank)
        ?: when (track.language.trim().lowercase()) {
            "vi", "vie", "vi-vn" -> "Tiếng Việt"
            "en", "eng", "en-us", "en-gb" -> "Tiếng Anh"
            else -> track.language.trim().uppercase().takeIf(String::isNotBlank) ?: "Phụ đề"
        }

private suspend fun loadSubtitleOrEmpty(track: SubtitleTrack): List<SubtitleCue> = try {
    loadSubtitle(track)
} catch (error: CancellationException) {
    throw error
} catch (error: SubtitleTooLargeException) {
    FirebaseCrashlytics.getInstance().apply {
        log("TV subtitle rejected by response-size safety limit")
        recordException(error)
    }
    emptyList()
} catch (error: Exception) {
    emptyList()
}

private fun isVietnamese(track: SubtitleTrack): Boolean {
    val normalizedLanguage = track.language.trim().lowercase()
    val normalizedLabel = track.label.trim().lowercase()
    // Matches by language code or by label text, so a label like "Vietnamese" counts even when the
    // language field is empty.
    return normalizedLanguage in setOf("vi", "vie", "vi-vn") ||
            normalizedLabel.contains("viet") ||
            normalizedLabel.contains("tiếng việt")
}

private fun isEnglish(track: SubtitleTrack): Boolean {
    val normalizedLanguage = track.language.trim().lowercase()
    val normalizedLabel = track.label.trim().lowercase()
    return normalizedLanguage in setOf("en", "eng", "en-us", "en-gb") ||
            normalizedLabel.contains("english") ||
            normalizedLabel.contains("tiếng anh")
}

internal suspend fun loadSubtitle(track: SubtitleTrack): List<SubtitleCue> = withContext(Dispatchers.IO) {
    val config = DomainConfigRepository.current
    val urls = resolveFirstPartySubtitleUrls(track.url, config)
    // Try each URL in order and return the first non-empty result;
    // if none yields cues, rethrow the last error, if any.
    var lastError: Exception? = null
    for (url in urls) {
        try {
            val cues = loadSubtitleFromUrl(track, url, config)
            // An empty result moves on to the next URL without recording an error, so if every URL
            // is empty, an empty list is returned.
            if (cues.isNotEmpty()) return@withContext cues
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubtitleTooLargeException) {
            // A size-limit error ends the loop at once rather than trying the remaining URLs.
            throw error
        } catch (error: Exception) {
            lastError = error
        }
    }
    lastError?.let { throw it }
    emptyList()
}

private const val SubtitleMaxBytes = 3 * 1024 * 1024

/**
 * Thrown when a subtitle response is larger than SubtitleMaxBytes; the loader logs it and shows no
 * subtitles rather than trying the track's other URLs.
 */
internal class SubtitleTooLargeException : IOException("Subtitle response is larger than ${SubtitleMaxBytes / 1024 / 1024} MiB")

private suspend fun loadSubtitleFromUrl(
    track: SubtitleTrack,
    url: String,
    config: RuntimeDomainConfig = DomainConfigRepository.current,
): List<SubtitleCue> {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 12_000
        instanceFollowRedirects = true
        requestHeaders(url, config).forEach { (key, value) -> setRequestProperty(key, value) }
    }
    return try {
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("Subtitle request failed with HTTP $status")
        if (connection.contentLengthLong > SubtitleMaxBytes) throw SubtitleTooLargeException()
        val raw = connection.inputStream.buffered().use { input ->
            val output = ByteArrayOutputStream(connection.contentLengthLong.takeIf { it in 1..SubtitleMaxBytes }?.toInt() ?: DEFAULT_BUFFER_SIZE)
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > SubtitleMaxBytes) throw SubtitleTooLargeException()
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }.toString(Charsets.UTF_8)
        if (!track.format.equals("", true) && !track.format.equals("", true) && "[Events]" !in raw) parseTimedText(raw) else parseAss(raw)
    } finally {
        connection.disconnect()
    }
}

fun resolveSubtitleContentUrl(rawUrl: String, apiBaseUrl: String, uploadBaseUrl: String, mediaBaseUrl: String = apiBaseUrl): String = resolveSubtitleContentUrls(rawUrl, apiBaseUrl, uploadBaseUrl, mediaBaseUrl).firstOrNull() ?: rawUrl

fun resolveSubtitleContentUrls(rawUrl: String, apiBaseUrl: String, uploadBaseUrl: String, mediaBaseUrl: String = apiBaseUrl): List<String> = resolveFirstPartySubtitleUrls(
    rawUrl,
    me.solnero.tv.data.RuntimeDomainConfig(webBaseUrl = apiBaseUrl, apiBaseUrl = apiBaseUrl, uploadBaseUrl = uploadBaseUrl, mediaBaseUrl = mediaBaseUrl),
)

private fun parseTimedText(raw: String): List<SubtitleCue> {
    val normalized = raw.removePrefix("").replace("\r\n", "\n").replace('\r', '\n')
    return normalized.split(Regex("")).mapNotNull { block ->
        val lines = block.lines()
        val timingLine = lines.indexOfFirst { cueTimingRegex.containsMatchIn(it) }.takeIf { it >= 0 } ?: return@mapNotNull null
        val timing = cueTimingRegex.find(lines[timingLine]) ?: return@mapNotNull null
        val start = parseSubtitleTime(timing.groupValues[1]) ?: return@mapNotNull null
        val end = parseSubtitleTime(timing.groupValues[2]) ?: return@mapNotNull null
        val text = cleanSubtitleText(removeLeakedWebVttStyleBlock(lines.drop(timingLine + 1)).joinToString("\n"))
        if (text.isBlank() || end <= start) null else SubtitleCue(start, end, text)
    }.sortedBy { it.startMs }
}

fun removeLeakedWebVttStyleBlock(lines: List<String>): List<String> {
    val start =
        lines.indices.firstOrNull { index ->
            lines[index].trim().equals("STYLE", ignoreCase = true) &&
                lines.getOrNull(index + 1)?.trim()?.startsWith("", ignoreCase = true) == true
        } ?: return lines
    return lines.take(start)
}

private fun parseAss(raw: String): List<SubtitleCue> = raw.lineSequence().mapNotNull(::parseAssLine).sortedBy { it.startMs }.toList()

internal fun parseAssLine(line: String): SubtitleCue? = DialogueLineParser(line)

private fun SubtitleCue.subtitleLineText(): CharSequence = SubtitleCueTextSelector(this)

internal fun parseSubtitleTime(value: String): Long? {
    val parts = value.trim().replace(',', '.').split(*charArrayOf())
    if (parts.size !in 2..3) return null
    return runCatching {
        val hours = if (parts.size == 3) parts[0].toLong() else 0L
        val minutes = parts[parts.size - 2].toLong()
        val seconds = parts.last().split(*charArrayOf(), limit = 2)
        val millis = seconds.getOrNull(1)?.padEnd(3, '0')?.take(3)?.toLongOrNull() ?: 0L
        (((hours * 60 + minutes) * 60) + seconds[0].toLong()) * 1_000 + millis
    }.getOrNull()
}

fun stripSubtitleOverrideTags(value: String): String = subtitleOverrideTagRegex.replace(value, "")

internal fun cleanSubtitleText(value: String): String = Html.fromHtml(
    stripSubtitleOverrideTags(value).replace(Regex("", RegexOption.IGNORE_CASE), "\n"),
    Html.FROM_HTML_MODE_LEGACY,
).toString().trim()

private fun activeSubtitleText(cues: List<SubtitleCue>, positionMs: Long): String {
    if (cues.isEmpty()) return ""
    // Binary search for the first cue that starts after positionMs.
    var low = 0
    var high = cues.size
    while (low < high) {
        val mid = (low + high) ushr 1
        if (cues[mid].startMs <= positionMs) low = mid + 1 else high = mid
    }
    val end = low - 1
    if (end < 0) return ""
    val start = (low - 32).coerceAtLeast(0)
    return (start..end).asSequence()
        .map(cues::get)
        .filter { positionMs >= it.startMs && positionMs < it.endMs }
        .joinToString("\n") { it.subtitleLineText() }
}

private const val SubtitleUserAgent =
    "Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Safari/537.36"

private fun requestHeaders(url: String, config: RuntimeDomainConfig = DomainConfigRepository.current): Map<String, String> {
    val host = runCatching { URI(url).host.orEmpty().lowercase() }.getOrDefault("")
    return linkedMapOf("User-Agent" to SubtitleUserAgent).apply {
        if (host.isFirstPartyHost(config)) {
            val root = config.webBaseUrl.trimEnd(*charArrayOf())
            put("Referer", "$root/")
            put("Origin", root)
        } else if (host.contains("phimapi") || host.contains("") || host.contains("phim1280")) {
            put("Referer", "https://player.phimapi.com/")
        }
    }
}

internal fun playbackHttpResponseCode(error: PlaybackException): Int? {
    var cur: Throwable? = error
    while (cur != null) {
        if (cur is HttpDataSource.InvalidResponseCodeException) return cur.responseCode
        cur = cur.cause
    }
    return null
}

/*
 * The player route. The request's sources are tried one at a time: the selected server first,
 * then, only when the viewer asks, the same episode on the next server. HLS sources play in an
 * ExoPlayer built by createHlsPlayer, EMBED sources in EmbeddedPlayback, and a VSMOV embed first
 * asks for its direct master playlist. The resume choice and the recovery position belong to the
 * request, so a server change resumes where the last server stopped.
 */

/**
 * Space the control overlay takes at the bottom of the screen; subtitles and prompts sit above it
 * while the controls show.
 */
private val TvPlayerControlsClearance = 160.dp

/**
 * The resume prompt stays this long once the video plays; unanswered, playback goes on from where
 * it is.
 */
private const val TvResumePromptMs = 10_000L

/**
 * The controls hide after this long without a key press.
 */
private const val TvPlayerControlsHideMs = 5_000L

@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    onBack: () -> Unit,
    onProgress: (PlaybackSource, Long, Long) -> Unit,
    onFinished: () -> Unit,
    onSelectRequest: (PlaybackRequest) -> Unit,
    onManualServerChange: (PlaybackSource, PlaybackSource) -> Unit,
    onMovieViewQualified: () -> Unit,
    onToggleFavorite: (Movie) -> Unit,
    isFavorite: Boolean = false,
) {
    val context = LocalContext.current
    val crashlytics = remember { FirebaseCrashlytics.getInstance() }
    val serverCandidates = request.sources
    val serverIndexState = remember(request) { mutableIntStateOf(0) }
    val recoveryPositionState = remember(request) { mutableLongStateOf(request.resumePositionMs.coerceAtLeast(0L)) }
    val resumeAcceptedState = remember(request) { mutableStateOf(false) }
    // Below 5 s there is nothing to offer, so the choice counts as made from the start.
    val resumeDeclinedState = remember(request) { mutableStateOf(!shouldOfferResumePrompt(request.resumePositionMs, 0L)) }
    val initialResumeAppliedState = remember(request) { mutableStateOf(isResumeDeclined(resumeDeclinedState)) }
    val watchGate = remember(request) { MovieViewWatchGate() }
    val subtitleCache = remember { LinkedHashMap<String, List<SubtitleCue>>() }
    val reportWatched: (Long) -> Unit = { positionMs ->
        if (watchGate.onPosition(positionMs, SystemClock.elapsedRealtime())) {
            safelyRunPlayerCallback("report movie view", crashlytics, onMovieViewQualified)
        }
    }

    DisposableEffect(request) {
        crashlytics.setCustomKey("player_context_active", true)
        crashlytics.setCustomKey("player_movie_slug", request.movie.slug)
        crashlytics.setCustomKey("player_episode_slug", request.episodeSlug)
        crashlytics.setCustomKey("player_server_index", request.serverIndex)
        crashlytics.setCustomKey("player_episode_index", request.episodeIndex)
        PlayerScreenContextDisposable(crashlytics)
    }
    BackHandler(onBack = onBack)

    val source = serverCandidates.getOrNull(serverIndex(serverIndexState))
    if (source == null) {
        PlayerFailure("Tập này chưa có nguồn phát.", onBack)
        return
    }
    val onUseNextSource: (() -> Unit)? = if (serverIndex(serverIndexState) + 1 < serverCandidates.size) {
        { moveToFallbackManually(serverCandidates, crashlytics, source, serverIndexState, onManualServerChange) }
    } else {
        null
    }
    val onEnded: () -> Unit = {
        safelyRunPlayerCallback("finish embedded playback", crashlytics, onFinished)
        nextPlaybackRequest(request, source)?.let { next ->
            safelyRunPlayerCallback("open next embedded episode", crashlytics) { onSelectRequest(next) }
        }
    }
    key(serverIndex(serverIndexState)) {
        val vsmovPlaybackState = remember {
            mutableStateOf<VsmovPlayback?>(
                if (source.vsmovEmbed != null && !source.episodeId.isNullOrBlank()) VsmovPlayback.Pending else null,
            )
        }
        LaunchedEffect(Unit) {
            if (vsmovPlaybackState.value == VsmovPlayback.Pending) {
                val result = requestVsmovSource(source.episodeId.orEmpty(), source.vsmovEmbed.orEmpty())
                logVsmovDirect(context, result)
                vsmovPlaybackState.value = when (result) {
                    is VsmovSourceResult.Direct -> VsmovPlayback.Direct(result.source)
                    is VsmovSourceResult.Embed -> VsmovPlayback.Embed
                }
            }
        }
        val vsmov = vsmovPlaybackState.value
        when {
            vsmov == VsmovPlayback.Pending -> PlayerPreparing(source)
            vsmov == VsmovPlayback.Embed || (vsmov == null && source.kind == PlaybackSourceKind.EMBED) -> EmbeddedPlayback(
                source = source.copy(url = source.vsmovEmbed ?: source.url, kind = PlaybackSourceKind.EMBED),
                title = request.title,
                resumePositionMs = recoveryPosition(recoveryPositionState),
                onProgress = { positionMs, durationMs ->
                    setRecoveryPosition(recoveryPositionState, positionMs)
                    reportWatched(positionMs)
                    safelyReportProgress(onProgress, source, positionMs, durationMs)
                },
                onEnded = onEnded,
                onBack = onBack,
                onUseFallback = onUseNextSource,
            )
            else -> HlsPlayback(
                request = request,
                source = (vsmov as? VsmovPlayback.Direct)?.let { direct ->
                    source.copy(
                        url = direct.source.master,
                        kind = PlaybackSourceKind.HLS,
                        subtitles = mergeVsmovSubtitles(source.subtitles, direct.source.subtitles),
                    )
                } ?: source,
                vsmovPlaybackState = vsmovPlaybackState,
                serverIndexState = serverIndexState,
                recoveryPositionState = recoveryPositionState,
                resumeAcceptedState = resumeAcceptedState,
                resumeDeclinedState = resumeDeclinedState,
                initialResumeAppliedState = initialResumeAppliedState,
                subtitleCache = subtitleCache,
                isFavorite = isFavorite,
                onBack = onBack,
                onProgress = onProgress,
                onFinished = onFinished,
                onSelectRequest = onSelectRequest,
                onWatched = reportWatched,
                onToggleFavorite = onToggleFavorite,
                onUseNextSource = onUseNextSource,
            )
        }
    }
}

@Composable
private fun HlsPlayback(
    request: PlaybackRequest,
    source: PlaybackSource,
    vsmovPlaybackState: MutableState<VsmovPlayback?>,
    serverIndexState: MutableIntState,
    recoveryPositionState: MutableLongState,
    resumeAcceptedState: MutableState<Boolean>,
    resumeDeclinedState: MutableState<Boolean>,
    initialResumeAppliedState: MutableState<Boolean>,
    subtitleCache: MutableMap<String, List<SubtitleCue>>,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onProgress: (PlaybackSource, Long, Long) -> Unit,
    onFinished: () -> Unit,
    onSelectRequest: (PlaybackRequest) -> Unit,
    onWatched: (Long) -> Unit,
    onToggleFavorite: (Movie) -> Unit,
    onUseNextSource: (() -> Unit)?,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val crashlytics = remember { FirebaseCrashlytics.getInstance() }
    val loadingState = remember { mutableStateOf(true) }
    val resolvedUrlState = remember { mutableStateOf<String?>(null) }
    val pendingUrlState = remember { mutableStateOf<String?>(null) }
    val shouldResumePlayingState = remember { mutableStateOf(true) }
    val kkRelayState = remember { mutableStateOf(false) }
    val kkRelayAskedState = remember { mutableStateOf(false) }
    val kkRelayFailureCodeState = remember { mutableIntStateOf(0) }
    val kkRelayRequestIdState = remember { mutableIntStateOf(0) }
    val tokenRefreshRequestIdState = remember { mutableIntStateOf(0) }
    val sourceRetryCountState = remember { mutableIntStateOf(0) }
    val finalErrorState = remember { mutableStateOf<String?>(null) }
    val retryKeyState = remember { mutableIntStateOf(0) }
    val controlsVisibleState = remember { mutableStateOf(false) }
    val revealCountState = remember { mutableIntStateOf(0) }
    val controlsFocusedState = remember { mutableStateOf(false) }
    val scrubbingState = remember { mutableStateOf(false) }
    val menuOpenState = remember { mutableStateOf(false) }
    val startedState = remember { mutableStateOf(false) }
    val refreshMutex = remember { Mutex() }
    val rootFocus = remember { FocusRequester() }
    val rewindFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    val fastForwardFocus = remember { FocusRequester() }
    val subtitleFocus = remember { FocusRequester() }
    val promptFocus = remember { FocusRequester() }
    val favoriteFocus = remember { FocusRequester() }
    val menuFocus = remember { FocusRequester() }

    val playingSource = source.copy(url = resolvedUrl(resolvedUrlState) ?: source.url)
    val creation = remember(playingSource.url, retryKeyState.intValue) {
        createHlsPlayer(context, playingSource, request.title, shouldResumePlaying(shouldResumePlayingState))
    }
    val player = creation.player
    if (player == null) {
        LaunchedEffect(creation) {
            crashlytics.log("TV player could not be created")
            creation.error?.let(crashlytics::recordException)
        }
        PlayerFailure(
            "Không mở được trình phát cho máy chủ ${source.serverName}.",
            onBack,
            onRetry = { retryKeyState.intValue++ },
            onUseNextSource = onUseNextSource,
        )
        return
    }
    val retry: () -> Unit = {
        finalErrorState.value = null
        sourceRetryCountState.intValue = 0
        setLoading(loadingState, true)
        retryKeyState.intValue++
    }

    DisposableEffect(player) {
        // A new player for the same request resumes from the recovery position once the viewer
        // has made the resume choice.
        if (isResumeAccepted(resumeAcceptedState) || isResumeDeclined(resumeDeclinedState)) {
            setInitialResumeApplied(initialResumeAppliedState, false)
        }
        val listener = PlayerScreenPlayerListener(
            player = player,
            crashlytics = crashlytics,
            onFinished = onFinished,
            nextRequest = nextPlaybackRequest(request, source),
            loadingState = loadingState,
            resumeAcceptedState = resumeAcceptedState,
            resumeDismissedState = resumeDeclinedState,
            resumeAppliedState = initialResumeAppliedState,
            recoveryPositionMsState = recoveryPositionState,
            onPlayNext = onSelectRequest,
            request = request,
            source = playingSource,
            context = context,
            sourceIndexState = serverIndexState,
            tokenRefreshRequestIdState = tokenRefreshRequestIdState,
            sourceRetryCountState = sourceRetryCountState,
            kkRelayActiveState = kkRelayState,
            kkRelayAskedState = kkRelayAskedState,
            kkRelayFailureCodeState = kkRelayFailureCodeState,
            kkRelayRequestIdState = kkRelayRequestIdState,
            vsmovPlaybackState = vsmovPlaybackState,
            finalErrorState = finalErrorState,
            recoveryPlayWhenReadyState = shouldResumePlayingState,
        )
        player.addListener(listener)
        val mediaSession = runCatching {
            MediaSession.Builder(context, player).setId("solnero-tv-${System.identityHashCode(player)}").build()
        }.getOrNull()
        PlayerScreenPlayerDisposable(
            player = player,
            listener = listener,
            mediaSession = mediaSession,
            crashlytics = crashlytics,
            onProgress = onProgress,
            source = playingSource,
            resumeAcceptedState = resumeAcceptedState,
            resumeDismissedState = resumeDeclinedState,
            recoveryPositionMsState = recoveryPositionState,
            resumeAppliedState = initialResumeAppliedState,
        )
    }

    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    reportCurrentHlsProgress(
                        player, onProgress, playingSource, resumeAcceptedState, resumeDeclinedState,
                        recoveryPositionState, initialResumeAppliedState,
                    )
                    val playing = player.playWhenReady
                    player.pause()
                    setShouldResumePlaying(shouldResumePlayingState, playing)
                }
                Lifecycle.Event.ON_START -> if (shouldResumePlaying(shouldResumePlayingState)) player.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlayerScreenLifecycleDisposable(lifecycleOwner, observer)
    }

    // The listener asks for a fresh token after a 401 or 403 on protected HLS.
    LaunchedEffect(tokenRefreshRequestIdState.intValue) {
        if (tokenRefreshRequestIdState.intValue == 0) return@LaunchedEffect
        val refreshed = refreshProtectedSource(
            refreshMutex, playingSource, source, player, kkRelayState, resolvedUrlState,
            recoveryPositionState, initialResumeAppliedState, resumeDeclinedState,
            shouldResumePlayingState, loadingState, pendingUrlState,
        )
        if (!refreshed) {
            crashlytics.log("TV protected HLS token refresh failed; waiting for viewer")
            setLoading(loadingState, false)
            finalErrorState.value = playerFailureMessage(source.serverName, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        }
    }

    // A protected stream is refreshed shortly before its token expires.
    LaunchedEffect(playingSource.url) {
        val waitMs = protectedHlsRefreshDelayMs(playingSource.url) ?: return@LaunchedEffect
        delay(waitMs)
        refreshProtectedSource(
            refreshMutex, playingSource, source, player, kkRelayState, resolvedUrlState,
            recoveryPositionState, initialResumeAppliedState, resumeDeclinedState,
            shouldResumePlayingState, loadingState, pendingUrlState,
        )
    }

    // The listener asks the KK relay once when a KKPhim stream fails.
    LaunchedEffect(kkRelayRequestIdState.intValue) {
        if (kkRelayRequestIdState.intValue == 0) return@LaunchedEffect
        val result = requestKkRelay(source.episodeId.orEmpty())
        logKkRelayOutcome(context, result)
        if (result is KkRelayResult.Granted) {
            setKkRelaySource(kkRelayState, true)
            setLoading(loadingState, true)
            setPendingUrl(pendingUrlState, null)
            setResolvedUrl(resolvedUrlState, result.url)
        } else {
            setLoading(loadingState, false)
            finalErrorState.value = playerFailureMessage(source.serverName, kkRelayFailureCodeState.intValue)
        }
    }

    val positionMsState = remember(player) { mutableLongStateOf(0L) }
    LaunchedEffect(player) {
        var lastReportAt = SystemClock.elapsedRealtime()
        while (isActive) {
            delay(250)
            val positionMs = player.safePlayerPosition()
            positionMsState.longValue = positionMs
            if (!isLoading(loadingState)) startedState.value = true
            onWatched(positionMs)
            val now = SystemClock.elapsedRealtime()
            if (now - lastReportAt >= PlayerProgressIntervalMs) {
                lastReportAt = now
                reportCurrentHlsProgress(
                    player, onProgress, playingSource, resumeAcceptedState, resumeDeclinedState,
                    recoveryPositionState, initialResumeAppliedState,
                )
            }
        }
    }
    val positionMs = positionMsState.longValue
    val durationMs = safePlayerDuration(player)

    val declineResume = {
        setResumeDeclined(resumeDeclinedState, true)
        setInitialResumeApplied(initialResumeAppliedState, true)
        setRecoveryPosition(recoveryPositionState, player.safePlayerPosition())
    }
    val resumeUndecided = !isResumeAccepted(resumeAcceptedState) && !isResumeDeclined(resumeDeclinedState)
    val showResumePrompt = resumeUndecided && shouldOfferResumePrompt(request.resumePositionMs, durationMs)
    LaunchedEffect(resumeUndecided, showResumePrompt, startedState.value) {
        if (!resumeUndecided) return@LaunchedEffect
        // Near the end (96 % or more) there is nothing to resume.
        if (!showResumePrompt) {
            declineResume()
        } else if (startedState.value) {
            delay(TvResumePromptMs)
            declineResume()
        }
    }
    val activeSkipSegment = source.skipSegments.firstOrNull { segment ->
        positionMs >= (segment.startSeconds * 1000).toLong() && positionMs < (segment.endSeconds * 1000).toLong()
    }

    val controlsVisible = isControlsVisible(controlsVisibleState)
    val menuOpen = menuOpenState.readMenuOpen()
    LaunchedEffect(revealCount(revealCountState), controlsVisible, scrubbingState.value) {
        if (controlsVisible && !scrubbingState.value) {
            delay(TvPlayerControlsHideMs)
            setControlsVisible(controlsVisibleState, false)
        }
    }
    LaunchedEffect(isControlsFocused(controlsFocusedState), controlsVisible) {
        if (isControlsFocused(controlsFocusedState) && controlsVisible) {
            withFrameNanos { }
            runCatching { playPauseFocus.requestFocus() }
            setControlsFocused(controlsFocusedState, false)
        }
    }
    LaunchedEffect(controlsVisible, menuOpen, finalErrorState.value) {
        withFrameNanos { }
        if (menuOpen) {
            runCatching { menuFocus.requestFocus() }
        } else if (!controlsVisible && finalErrorState.value == null) {
            runCatching { rootFocus.requestFocus() }
        }
    }
    BackHandler(enabled = controlsVisible) { setControlsVisible(controlsVisibleState, false) }
    BackHandler(enabled = menuOpen) { menuOpenState.writeMenuOpen(false) }

    val settingsStore = remember { TvSubtitleSettingsStore(context) }
    val subtitleSettings by settingsStore.settings.collectAsState()
    val tracks = source.subtitles
    val subtitleIndexState = remember(tracks) {
        mutableIntStateOf(
            tracks.indexOfFirst { it.isDefault }.takeIf { it >= 0 }
                ?: tracks.indexOfFirst(::isVietnamese).takeIf { it >= 0 }
                ?: 0,
        )
    }
    val primaryTrack = tracks.getOrNull(subtitleIndex(subtitleIndexState))
    val secondaryTrack = tracks.filterIndexed { index, _ -> index != subtitleIndex(subtitleIndexState) }
        .let { others -> others.firstOrNull(::isEnglish) ?: others.firstOrNull() }
    val subtitleMode = resolveTvSubtitleMode(subtitleSettings.mode, primaryTrack != null, secondaryTrack != null)
    val loadedSubtitlesState = remember { mutableStateOf(LoadedSubtitles()) }
    LaunchedEffect(primaryTrack, secondaryTrack, subtitleMode) {
        loadedSubtitlesState.value = if (subtitleMode == TvSubtitleMode.OFF) {
            LoadedSubtitles()
        } else {
            loadSelectedSubtitles(primaryTrack, secondaryTrack.takeIf { subtitleMode == TvSubtitleMode.DUAL }, subtitleCache)
        }
    }
    val videoLayout = resolveTvVideoLayout(tracks.isNotEmpty())

    val error = finalErrorState.value
    if (error != null) {
        PlayerFailure(error, onBack, onRetry = retry, onUseNextSource = onUseNextSource)
        return
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .then(if (videoLayout.cropToFill) Modifier.clipToBounds() else Modifier)
            .onPreviewKeyEvent { event ->
                // Back inside the controls or the menu goes to the screen's back handlers (cancel a
                // scrub, hide the controls, close the menu) instead of moving focus out of them.
                if (event.key == Key.Back && (isControlsVisible(controlsVisibleState) || menuOpen)) {
                    if (event.type == KeyEventType.KeyUp) backDispatcher?.onBackPressed()
                    return@onPreviewKeyEvent true
                }
                if (event.type != KeyEventType.KeyDown || menuOpen) return@onPreviewKeyEvent false
                // Any key keeps visible controls on screen a while longer.
                if (isControlsVisible(controlsVisibleState)) {
                    revealControls(controlsVisibleState, revealCountState, controlsFocusedState, false)
                }
                handleRemoteKey(
                    showResumePrompt, player, request.resumePositionMs, resumeAcceptedState,
                    initialResumeAppliedState, recoveryPositionState, controlsVisibleState,
                    revealCountState, controlsFocusedState, event.nativeKeyEvent,
                )
            }
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false
                    isFocusable = false
                }
            },
            update = { view ->
                view.player = player
                view.keepScreenOn = true
                view.scaleX = videoLayout.surfaceScale
                view.scaleY = videoLayout.surfaceScale
            },
            onRelease = PlayerScreenDetachPlayerView,
            modifier = Modifier.fillMaxSize(),
        )
        SubtitleOverlay(
            subtitles = loadedSubtitlesState.value,
            mode = subtitleMode,
            settings = subtitleSettings,
            positionMs = positionMs,
            controlsVisible = controlsVisible,
            promptVisible = showResumePrompt || activeSkipSegment != null,
        )
        if (!startedState.value && isLoading(loadingState)) PlayerPreparing(playingSource)
        val promptModifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = TvPlayerPromptEndPadding, bottom = if (controlsVisible) TvPlayerControlsClearance else 42.dp)
        if (showResumePrompt) {
            ResumePlaybackButton(request.resumePositionMs, promptFocus, promptModifier) {
                acceptResume(request.resumePositionMs, player, resumeAcceptedState, initialResumeAppliedState, recoveryPositionState)
            }
        } else if (activeSkipSegment != null) {
            SkipSegmentButton(activeSkipSegment, promptFocus, promptModifier) {
                player.seekTo((activeSkipSegment.endSeconds * 1000).toLong())
            }
        }
        if (controlsVisible) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.88f), Color.Transparent)))
                    .padding(horizontal = 42.dp, vertical = 25.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(request.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        playerServerStatus(source),
                        color = if (source.isFallback) Color(0xFFFFC857) else Color.White.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                    )
                }
                PlayerControlButton(
                    icon = if (isFavorite) Icons.Filled.Check else Icons.Filled.Add,
                    contentDescription = if (isFavorite) "Xóa khỏi danh sách" else "Thêm vào danh sách",
                    focusRequester = favoriteFocus,
                    active = isFavorite,
                    onClick = { safelyRunPlayerCallback("toggle favorite", crashlytics) { onToggleFavorite(request.movie) } },
                )
            }
            TvPlayerControls(
                player = player,
                currentPositionMs = positionMs,
                rewindFocus = rewindFocus,
                playPauseFocus = playPauseFocus,
                fastForwardFocus = fastForwardFocus,
                subtitleFocus = subtitleFocus,
                upFocus = if (showResumePrompt || activeSkipSegment != null) promptFocus else favoriteFocus,
                subtitleMode = subtitleMode,
                subtitlesAvailable = tracks.isNotEmpty(),
                onOpenSubtitleMenu = {
                    setControlsVisible(controlsVisibleState, false)
                    menuOpenState.writeMenuOpen(true)
                },
                onTimelineScrubbingChanged = { scrubbingState.value = it },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        if (menuOpen) {
            SubtitleMenu(
                tracks = tracks,
                selectedIndex = subtitleIndex(subtitleIndexState),
                settings = subtitleSettings,
                firstFocus = menuFocus,
                onSelectTrack = { subtitleIndexState.intValue = it },
                onSave = { settingsStore.save(it) },
                onReset = { settingsStore.reset() },
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}

@Composable
private fun BoxScope.SubtitleOverlay(
    subtitles: LoadedSubtitles,
    mode: TvSubtitleMode,
    settings: TvSubtitleSettings,
    positionMs: Long,
    controlsVisible: Boolean,
    promptVisible: Boolean,
) {
    if (mode == TvSubtitleMode.OFF) return
    val cuePositionMs = positionMs + TvSubtitleShiftMs
    val lines = listOfNotNull(
        activeSubtitleText(subtitles.primary, cuePositionMs).takeIf(String::isNotBlank)?.let { it to settings.primary },
        activeSubtitleText(subtitles.secondary, cuePositionMs)
            .takeIf { mode == TvSubtitleMode.DUAL && it.isNotBlank() }
            ?.let { it to settings.secondary },
    )
    if (lines.isEmpty()) return
    BoxWithConstraints(Modifier.matchParentSize()) {
        val density = LocalDensity.current
        val bottomPx = resolveTvSubtitleBottomPx(
            constraints.maxHeight.toFloat(),
            settings.bottom,
            controlsVisible,
            with(density) { TvPlayerControlsClearance.toPx() },
        )
        val maxWidthPx = resolveTvSubtitleMaxWidthPx(
            constraints.maxWidth.toFloat(),
            with(density) { TvSubtitleMaxWidth.toPx() },
            promptVisible,
            with(density) { (TvPlayerPromptEndPadding + 240.dp + TvSubtitlePromptGap).toPx() },
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = with(density) { bottomPx.toDp() })
                .widthIn(max = with(density) { maxWidthPx.toDp() }),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(TvSubtitleControlsGap),
        ) {
            lines.forEach { (text, style) ->
                BasicText(
                    text,
                    Modifier
                        .background(subtitleCssColor(settings.backgroundColor, Color.Transparent), RoundedCornerShape(4.dp))
                        .padding(horizontal = settings.padding.dp, vertical = (settings.padding / 2).dp),
                    style = subtitleTextStyle.copy(
                        color = subtitleCssColor(style.color, Color.White),
                        fontSize = style.fontSize.sp,
                        fontFamily = subtitleFontFamily(style.fontFamily),
                        lineHeight = settings.lineHeight.em,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }
}

/**
 * Reads the CSS colours the subtitle settings keep ("rgb(255, 232, 107)", "rgba(0, 0, 0, 0.55)",
 * "transparent"); anything else gives the fallback.
 */
private fun subtitleCssColor(value: String, fallback: Color): Color {
    val css = value.trim().lowercase()
    if (css == "transparent") return Color.Transparent
    val parts = css.substringAfter('(', "").substringBefore(')').split(',').map(String::trim)
    val rgb = parts.take(3).map { it.toIntOrNull()?.coerceIn(0, 255) ?: return fallback }
    if (rgb.size != 3) return fallback
    val alpha = parts.getOrNull(3)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f
    return Color(rgb[0], rgb[1], rgb[2], (alpha * 255).roundToInt())
}

private fun subtitleFontFamily(css: String): FontFamily = when {
    "monospace" in css -> FontFamily.Monospace
    "serif" in css.replace("sans-serif", "") -> FontFamily.Serif
    else -> FontFamily.SansSerif
}

/**
 * The subtitle menu the controls' subtitle button opens: mode, main track and the look of the
 * lines. Every change is saved through TvSubtitleSettingsStore at once.
 */
@Composable
private fun SubtitleMenu(
    tracks: List<SubtitleTrack>,
    selectedIndex: Int,
    settings: TvSubtitleSettings,
    firstFocus: FocusRequester,
    onSelectTrack: (Int) -> Unit,
    onSave: (TvSubtitleSettings) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxHeight()
            .width(420.dp)
            .background(Color.Black.copy(alpha = 0.9f))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Phụ đề", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(TvSubtitleMode.OFF to "Tắt", TvSubtitleMode.ON to "Bật", TvSubtitleMode.DUAL to "Song ngữ")
                .filter { (mode, _) -> mode != TvSubtitleMode.DUAL || tracks.size > 1 }
                .forEachIndexed { index, (mode, label) ->
                    SubtitleMenuOption(
                        label,
                        settings.mode == mode,
                        if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
                    ) { onSave(settings.copy(mode = mode)) }
                }
        }
        tracks.forEachIndexed { index, track ->
            SubtitleMenuOption(subtitleTrackLabel(track), index == selectedIndex) { onSelectTrack(index) }
        }
        Text("Màu chữ", color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvSubtitleSettingsOptions.textColors.forEach { option ->
                SubtitleSwatch(option.label, subtitleCssColor(option.value, Color.White), settings.primary.color == option.value) {
                    onSave(settings.copy(primary = settings.primary.copy(color = option.value)))
                }
            }
        }
        Text("Nền", color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvSubtitleSettingsOptions.backgrounds.forEach { option ->
                SubtitleSwatch(option.label, subtitleCssColor(option.value, Color.Transparent), settings.backgroundColor == option.value) {
                    onSave(settings.copy(backgroundColor = option.value))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvSubtitleSettingsOptions.fonts.forEach { option ->
                SubtitleMenuOption(option.label, settings.primary.fontFamily == option.value) {
                    onSave(settings.copy(primary = settings.primary.copy(fontFamily = option.value)))
                }
            }
        }
        SubtitleSlider(
            "Cỡ chữ ${settings.primary.fontSize}",
            settings.primary.fontSize.toFloat(),
            TvSubtitleSettingsOptions.MIN_FONT_SIZE.toFloat(),
            TvSubtitleSettingsOptions.MAX_FONT_SIZE.toFloat(),
            1f,
        ) { onSave(settings.copy(primary = settings.primary.copy(fontSize = it.roundToInt()))) }
        SubtitleSlider(
            "Giãn dòng ${"%.2f".format(settings.lineHeight)}",
            settings.lineHeight,
            TvSubtitleSettingsOptions.MIN_LINE_HEIGHT,
            TvSubtitleSettingsOptions.MAX_LINE_HEIGHT,
            TvSubtitleSettingsOptions.LINE_HEIGHT_STEP,
        ) { onSave(settings.copy(lineHeight = it)) }
        SubtitleSlider(
            "Lề ${settings.padding}",
            settings.padding.toFloat(),
            TvSubtitleSettingsOptions.MIN_PADDING.toFloat(),
            TvSubtitleSettingsOptions.MAX_PADDING.toFloat(),
            1f,
        ) { onSave(settings.copy(padding = it.roundToInt())) }
        SubtitleSlider(
            "Vị trí ${settings.bottom}%",
            settings.bottom.toFloat(),
            TvSubtitleSettingsOptions.MIN_BOTTOM.toFloat(),
            TvSubtitleSettingsOptions.MAX_BOTTOM.toFloat(),
            1f,
        ) { onSave(settings.copy(bottom = it.roundToInt())) }
        SubtitleMenuOption("Đặt lại", false, onClick = onReset)
    }
}

@Composable
private fun SubtitleMenuOption(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) Color.White.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.08f),
            contentColor = if (selected) PanelYellow else Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SubtitleSwatch(label: String, color: Color, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(34.dp)
            .semantics { contentDescription = label },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) PanelYellow else Color.White.copy(alpha = 0.3f),
            focusedContainerColor = Color.White,
        ),
    ) {
        Box(
            Modifier
                .padding(4.dp)
                .fillMaxSize()
                .clip(RoundedCornerShape(50))
                .drawBehind(SubtitleSwatchTransparencyPattern)
                .background(color),
        )
    }
}

/**
 * A D-pad slider: Left and Right step the value within min..max.
 */
@Composable
private fun SubtitleSlider(label: String, value: Float, min: Float, max: Float, step: Float, onChange: (Float) -> Unit) {
    val focused = remember { mutableStateOf(false) }
    Column {
        Text(label, color = if (focused.value) Color.White else Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .onFocusChanged { focused.value = it.isFocused }
                .onKeyEvent { event ->
                    val direction = when (event.nativeKeyEvent.keyCode) {
                        KeyEvent.KEYCODE_DPAD_LEFT -> -1
                        KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                        else -> return@onKeyEvent false
                    }
                    if (event.type == KeyEventType.KeyDown) onChange((value + direction * step).coerceIn(min, max))
                    true
                }
                .focusable(),
            onDraw = SubtitleSliderDrawer(value, min, max, focused),
        )
    }
}

/**
 * A line from the left edge to endX at startY, with round caps.
 */
internal fun drawRoundLine(colour: Color, startY: Float, endX: Float, canvas: DrawScope) {
    canvas.drawLine(
        color = colour,
        start = Offset(0f, startY),
        end = Offset(endX, startY),
        strokeWidth = with(canvas) { 4.dp.toPx() },
        cap = StrokeCap.Round,
    )
}

/**
 * Grey checks behind a colour swatch, so a transparent or translucent background shows as such.
 */
internal fun DrawScope.drawTransparencyPattern() {
    val cell = 5.dp.toPx()
    var row = 0
    while (row * cell < size.height) {
        var column = 0
        while (column * cell < size.width) {
            drawRect(
                color = if ((row + column) % 2 == 0) Color(0xFFBDBDBD) else Color(0xFF6E6E6E),
                topLeft = Offset(column * cell, row * cell),
                size = Size(cell, cell),
            )
            column++
        }
        row++
    }
}
