/*
 * Holds a crop-to-fill flag together with a scale factor for the video surface.
 */
package me.solnero.tv.ui

data class TvVideoLayout(
    val cropToFill: Boolean,
    val surfaceScale: Float,
)
