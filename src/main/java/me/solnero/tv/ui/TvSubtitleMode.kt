/*
 * Declares four subtitle modes, visible only within this file.
 */
package me.solnero.tv.ui

private enum class TvSubtitleMode { VIETNAMESE, DUAL, ENGLISH, OFF }
