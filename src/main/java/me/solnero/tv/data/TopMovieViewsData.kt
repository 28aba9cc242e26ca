/*
 * Holds the top-viewed movie items, defaulting to an empty list.
 */
package me.solnero.tv.data

data class TopMovieViewsData(
    val items: List<TopMovieViewItem> = emptyList(),
)
