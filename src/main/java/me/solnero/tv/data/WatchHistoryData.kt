/*
 * Wraps the list of watch history items, which defaults to empty when none are given.
 */
package me.solnero.tv.data

data class WatchHistoryData(
    val items: List<WatchHistoryItem> = emptyList(),
)
