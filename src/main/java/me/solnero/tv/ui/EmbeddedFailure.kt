/*
 * A provider error shown by the embedded page, carrying its code ("provider" when the page names none).
 */
package me.solnero.tv.ui

internal data class EmbeddedFailure(val code: String) : EmbeddedPollResult
