/*
 * Playback snapshot in milliseconds with end and pause flags; paused defaults to false.
 */
package me.solnero.tv.ui

internal data class EmbeddedProgress(
    val positionMs: Long,
    val durationMs: Long,
    val ended: Boolean,
    val paused: Boolean = false,
) : EmbeddedPollResult
