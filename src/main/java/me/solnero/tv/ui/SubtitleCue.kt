/*
 * One subtitle line shown between startMs and endMs, in milliseconds.
 */
package me.solnero.tv.ui

internal data class SubtitleCue(val startMs: Long, val endMs: Long, val text: String)
