/*
 * Sealed marker for embedded poll outcomes, such as EmbeddedProgress.
 */
package me.solnero.tv.ui

internal sealed interface EmbeddedPollResult
