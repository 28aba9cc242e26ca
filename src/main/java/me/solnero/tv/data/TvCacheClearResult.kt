/*
 * Counts cleared and failed cache layers; clearing counts as completed only when none failed.
 */
package me.solnero.tv.data

data class TvCacheClearResult(
    val clearedLayers: Int,
    val failedLayers: Int,
) {
    val completed: Boolean get() = failedLayers == 0
}
