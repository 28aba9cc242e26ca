/*
 * Draws the TV player's control overlay on a Media3 Player: a focusable timeline the D-pad scrubs,
 * time labels, and a row of rewind, play/pause, fast-forward and optional subtitle buttons. Scrub
 * state lives in values remembered per player: a pending position, timeline focus, and a resume
 * flag. These are handed to beginOrUpdateScrub, commitScrub and cancelScrub on key presses,
 * clicks, focus loss and Back. The pending position takes priority over the caller's
 * currentPositionMs, so the bar and labels show the target before any seek. Focus moves along
 * explicit links between the timeline and the buttons, using requesters the caller supplies.
 */
package me.solnero.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import me.solnero.tv.data.TvSubtitleMode
import kotlin.math.max
import kotlin.math.min

/**
 * Used as the column's top padding, so the transparent upper part of the gradient sits above the
 * timeline rather than behind it.
 */
private val TvPlayerControlsFadeHeight = 34.dp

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
            onTimelineScrubbingChanged = onTimelineScrubbingChanged,
            player = player,
            scrubPositionMs = scrubPositionMs,
            resumeAfterScrub = resumeAfterScrub,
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
                    onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                    scrubPositionMs = scrubPositionMs,
                    resumeAfterScrub = resumeAfterScrub,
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
                            onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                            scrubPositionMs = scrubPositionMs,
                            resumeAfterScrub = resumeAfterScrub,
                        )
                    }
                }
                // Left/right scrub the timeline; OK, up and down commit the pending position.
                .onPreviewKeyEvent { event ->
                    val native = event.nativeKeyEvent

                    // Only key-down events are handled; key-up is passed on. Holding a key sends
                    // repeated ACTION_DOWN events with a rising repeatCount.
                    if (native.action != AndroidKeyEvent.ACTION_DOWN) {
                        return@onPreviewKeyEvent false
                    }

                    // A preview handler runs before the Surface's own key handling, so consuming
                    // OK here keeps the key from also reaching the Surface's click handling.
                    when (native.keyCode) {
                        // Passes the current duration, live position and the key's repeatCount,
                        // with direction -1 for moving backward.
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                            beginOrUpdateScrub(
                                duration = duration,
                                currentPositionMs = currentPositionMs,
                                scrubPositionMs = scrubPositionMs,
                                player = player,
                                onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                                resumeAfterScrub = resumeAfterScrub,
                                direction = -1,
                                repeatCount = native.repeatCount,
                            )
                            // Consumed so the press scrubs instead of moving focus out of the
                            // timeline.
                            true
                        }

                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Same as left but with direction 1 for moving forward.
                            beginOrUpdateScrub(
                                duration = duration,
                                currentPositionMs = currentPositionMs,
                                scrubPositionMs = scrubPositionMs,
                                player = player,
                                onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                                resumeAfterScrub = resumeAfterScrub,
                                direction = 1,
                                repeatCount = native.repeatCount,
                            )
                            true
                        }

                        // OK and Enter both apply the pending position.
                        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                        AndroidKeyEvent.KEYCODE_ENTER -> {
                            commitScrub(
                                player = player,
                                onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                                scrubPositionMs = scrubPositionMs,
                                resumeAfterScrub = resumeAfterScrub,
                            )
                            true
                        }

                        AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                            // The seek is committed before focus moves, so the focus-loss handler
                            // finds no pending position.
                            commitScrub(
                                player = player,
                                onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                                scrubPositionMs = scrubPositionMs,
                                resumeAfterScrub = resumeAfterScrub,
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
                        AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                            commitScrub(
                                player = player,
                                onTimelineScrubbingChanged = onTimelineScrubbingChanged,
                                scrubPositionMs = scrubPositionMs,
                                resumeAfterScrub = resumeAfterScrub,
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
                        Color(0xFFFFE86B)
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
                label = "Lùi 10 giây",
                focusRequester = rewindFocus,
                timelineFocus = timelineFocusRequester,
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
                label = if (player.isPlaying) "Tạm dừng" else "Tiếp tục",
                focusRequester = playPauseFocus,
                timelineFocus = timelineFocusRequester,
                isPrimary = true,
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
                label = "Tới 10 giây",
                focusRequester = fastForwardFocus,
                timelineFocus = timelineFocusRequester,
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
                    label = when (subtitleMode) {
                        TvSubtitleMode.ON -> "Phụ đề đang bật"
                        TvSubtitleMode.DUAL -> "Phụ đề song ngữ"
                        TvSubtitleMode.OFF -> "Bật phụ đề"
                    },
                    focusRequester = subtitleFocus,
                    timelineFocus = timelineFocusRequester,
                    isActive = subtitleMode != TvSubtitleMode.OFF,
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
