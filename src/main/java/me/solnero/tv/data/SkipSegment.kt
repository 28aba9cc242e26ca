/*
 * Describes one skippable span in seconds; the defaults give an enabled, "custom"-typed segment of
 * zero length.
 */
package me.solnero.tv.data

data class SkipSegment(
    val id: String = "",
    val type: String = "custom",
    val label: String = "",
    val startSeconds: Double = 0.0,
    val endSeconds: Double = 0.0,
    val enabled: Boolean = true,
)
