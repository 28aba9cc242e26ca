/*
 * Holds the subtitle mode, the primary and secondary text styles, and shared layout values.
 * Supplies the settings used whenever nothing valid is stored, and works out which subtitle mode
 * can really be shown given the tracks that are available.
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

val defaultTvSubtitleSettings = TvSubtitleSettings(
    mode = TvSubtitleMode.ON,
    primary = TvSubtitleTextStyle(
        color = "rgb(255, 232, 107)",
        fontFamily = TvSubtitleSettingsOptions.DEFAULT_FONT_FAMILY,
        fontSize = 25,
    ),
    secondary = TvSubtitleTextStyle(
        color = "rgb(255, 255, 255)",
        fontFamily = TvSubtitleSettingsOptions.DEFAULT_FONT_FAMILY,
        fontSize = 22,
    ),
    backgroundColor = "transparent",
    lineHeight = 1f,
    padding = 12,
    bottom = 18,
)

fun resolveTvSubtitleMode(
    requestedMode: TvSubtitleMode,
    hasPrimarySubtitle: Boolean,
    hasSecondarySubtitle: Boolean,
): TvSubtitleMode =
    when {
        // Checks run in order: OFF always wins, and without a primary track nothing is shown; for
        // example (DUAL, true, false) yields ON.
        requestedMode == TvSubtitleMode.OFF -> TvSubtitleMode.OFF
        !hasPrimarySubtitle -> TvSubtitleMode.OFF
        requestedMode == TvSubtitleMode.DUAL && !hasSecondarySubtitle -> TvSubtitleMode.ON
        else -> requestedMode
    }
