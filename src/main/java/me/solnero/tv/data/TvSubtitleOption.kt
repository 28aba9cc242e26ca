/*
 * One preset of a subtitle setting: the label shown to the viewer and the CSS-style value stored.
 */
package me.solnero.tv.data

data class TvSubtitleOption(
    val label: String,
    val value: String,
)
