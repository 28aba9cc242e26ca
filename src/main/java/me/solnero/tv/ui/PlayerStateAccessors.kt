/*
 * Wraps Compose state holders in one-line read and write extensions, and turns remote-control key
 * events into ExoPlayer commands. The handler asks playerRemoteAction which action a key code
 * means, given whether the controls are visible. It then plays, pauses or seeks the player. After
 * any recognised action it reveals the controls and subtitles by writing to the shared state
 * holders.
 */
package me.solnero.tv.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import me.solnero.tv.data.TvSubtitleMode

internal fun MutableIntState.readIndex(): Int = intValue

private fun MutableState<Boolean>.readFlag(): Boolean = value

internal fun MutableState<Boolean>.writeFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readText(): String = value

private fun MutableLongState.readPosition(): Long = longValue

private fun MutableState<LoadedSubtitles>.readLoadedSubtitles(): LoadedSubtitles = value

private fun MutableState<TvSubtitleMode>.readSubtitleMode(): TvSubtitleMode = value

private fun MutableState<Set<String>>.readSelectedSubtitleIds(): Set<String> = value

private fun MutableState<Boolean>.readControlsVisible(): Boolean = value

private fun MutableState<Boolean>.writeControlsVisible(value: Boolean) {
    this.value = value
}

private fun MutableIntState.readRevealCount(): Int = intValue

private fun MutableIntState.writeRevealCount(value: Int) {
    intValue = value
}

private fun MutableState<Boolean>.readSubtitlesVisible(): Boolean = value

private fun MutableState<Boolean>.writeSubtitlesVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readPanelOpen(): Boolean = value

private fun MutableState<Boolean>.writePanelOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readSettingsOpen(): Boolean = value

private fun MutableState<Boolean>.writeSettingsOpen(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.readMenuOpen(): Boolean = value

internal fun MutableState<Boolean>.writeMenuOpen(value: Boolean) {
    this.value = value
}

/**
 * Every call raises the reveal count, even when the controls are already visible, so each reveal
 * changes a state value.
 */
private fun revealControls(
    controlsVisible: MutableState<Boolean>,
    revealCount: MutableIntState,
    subtitlesVisible: MutableState<Boolean>,
    showSubtitles: Boolean
) {
    controlsVisible.writeControlsVisible(true)
    revealCount.writeRevealCount(revealCount.readRevealCount() + 1)
    if (showSubtitles) subtitlesVisible.writeSubtitlesVisible(true)
}

private fun handleRemoteKey(
    player: ExoPlayer,
    controlsVisible: MutableState<Boolean>,
    revealCount: MutableIntState,
    subtitlesVisible: MutableState<Boolean>,
    event: KeyEvent
): Boolean {
    // The same key can map to different actions depending on whether the controls are currently
    // shown.
    val action = playerRemoteAction(event.keyCode, controlsVisible.readControlsVisible())
    // Returning false leaves the key event unconsumed.
    if (action == PlayerRemoteAction.NONE) {
        return false
    }
    // Held keys seek in smaller steps
    val seekStep = if (event.repeatCount > 0) {
        3_000L
    } else {
        10_000L
    }
    when (action) {
        PlayerRemoteAction.TOGGLE_PLAYBACK -> {
            if (player.isPlaying) player.pause() else player.play()
        }
        PlayerRemoteAction.SEEK_BACK -> {
            // Clamped at zero: at position 2000 a single press gives 2000 - 10000 = -8000, which
            // becomes 0.
            player.seekTo((player.currentPosition - seekStep).coerceAtLeast(0L))
        }
        PlayerRemoteAction.SEEK_FORWARD -> {
            val target = player.currentPosition + seekStep
            // The clamp applies only when the duration is positive, because an unknown duration is
            // not a usable bound. At 95000 of 100000, one press targets 105000 and is cut to
            // 100000.
            val duration = player.duration
            player.seekTo(if (duration > 0) target.coerceAtMost(duration) else target)
        }
        else -> Unit
    }
    // Runs for every action other than NONE, including ones the when block ignores.
    revealControls(
        controlsVisible = controlsVisible,
        revealCount = revealCount,
        subtitlesVisible = subtitlesVisible,
        showSubtitles = true
    )
    return true
}
