/*
 * Implements D-pad timeline scrubbing for a Media3 Player, plus two TV Material buttons used on
 * the player screen. The caller owns the scrub state in two MutableState holders. One is a
 * nullable pending position, where null means no scrub is active. The other is a flag recording
 * whether playback was running before the scrub began. beginOrUpdateScrub opens or advances a
 * scrub, and commitScrub or cancelScrub must then close it, clearing the pending position,
 * reporting onScrubbing(false) and resuming playback only if it had been playing.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the pending scrub position; a null result means no scrub is in progress.
 */
private fun scrubValue(state: MutableState<Long?>): Long? = state.value

private fun wasPlayingValue(state: MutableState<Boolean>): Boolean = state.value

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
    val buttonFocusRequester = Modifier.focusRequester(focusRequester)
    // D-pad up moves focus to the given target and consumes the key event.
    val onMoveUp = remember(upFocusRequester) {
        { event: KeyEvent ->
            val nativeEvent = event.nativeKeyEvent
            // Only the key-down is matched, and the key-up falls through. With no upFocusRequester
            // every key goes on to the default focus handling.
            if (
                upFocusRequester != null &&
                nativeEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP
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
        modifier = modifier.then(buttonFocusRequester).onPreviewKeyEvent(onMoveUp),
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = when {
                // active takes precedence over emphasized. Both only change the unfocused look,
                // because a focused button always shows white with black content.
                active -> Color.White.copy(alpha = 0.22f)
                emphasized -> Color.White.copy(alpha = 0.14f)
                else -> Color.Transparent
            },
            contentColor = if (active) Color(0xFFFFE86B) else Color.White,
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
    val resumeFocusRequester = Modifier.focusRequester(focusRequester)
    Button(
        onClick = onResume,
        modifier = modifier.then(resumeFocusRequester),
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
