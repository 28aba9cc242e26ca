/*
 * Holds an optional status and optional top-movie view data together.
 */
package me.solnero.tv.data

data class TopMovieViewsEnvelope(
    val status: String? = null,
    val data: TopMovieViewsData? = null,
)
