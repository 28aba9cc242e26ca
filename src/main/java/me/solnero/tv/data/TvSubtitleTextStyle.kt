/*
 * Describes one subtitle line's look as color, font-family and size values.
 */
package me.solnero.tv.data

data class TvSubtitleTextStyle(
    val color: String,
    val fontFamily: String,
    val fontSize: Int,
)
