/*
 * Holds the subtitle mode, the primary and secondary text styles, and shared layout values.
 */
package me.solnero.tv.data

data class TvSubtitleSettings(
    val mode: TvSubtitleMode,
    val primary: TvSubtitleTextStyle,
    val secondary: TvSubtitleTextStyle,
    val backgroundColor: String,
    val lineHeight: Float,
    val padding: Int,
    val bottom: Int,
)
