/*
 * Holds tuning constants for video playback, subtitle layout and subtitle parsing, plus the text
 * style used to draw subtitles.
 */
package me.solnero.tv.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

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
