/*
 * Wraps the TV player's caller-owned Compose state holders in small getters and setters, and
 * builds a few player actions on them: stepping to the next server candidate, reporting HLS
 * progress, swapping in a fresh URL for an expired protected stream, revealing the controls and
 * accepting a resume offer. Each action takes the individual state objects it touches rather than
 * holding state itself, so the caller owns every value. Progress reporting, URL refresh and resume
 * acceptance all write the shared recovery position. URL refreshes go through a caller-supplied
 * mutex, so only one runs at a time.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.KkRelayResult
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.TvSubtitleSettings
import me.solnero.tv.data.isProtectedHlsUrl
import me.solnero.tv.data.requestKkRelay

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
        safePlayerPosition(player, recoveryPosition(recoveryPositionState)),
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
            safePlayerPosition(player, recoveryPosition(recoveryPositionState)),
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
