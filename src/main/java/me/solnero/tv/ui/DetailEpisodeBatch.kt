/*
 * Describes one batch of episodes as a half-open index range with a label.
 */
package me.solnero.tv.ui

data class DetailEpisodeBatch(
    val index: Int,
    val startInclusive: Int,
    val endExclusive: Int,
) {
    /**
     * Shows the range one-based: start 0 and end 50 give "Tập 1–50".
     */
    val label: String get() = "Tập ${startInclusive + 1}–$endExclusive"
}
