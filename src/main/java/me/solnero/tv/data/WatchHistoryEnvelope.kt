/*
 * Outer wrapper around WatchHistoryData; data defaults to null, so readers must handle its
 * absence.
 */
package me.solnero.tv.data

data class WatchHistoryEnvelope(
    val data: WatchHistoryData? = null,
)
