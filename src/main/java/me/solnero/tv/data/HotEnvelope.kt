/*
 * Holds an optional status string and optional MovieListData, both null by default.
 */
package me.solnero.tv.data

data class HotEnvelope(
    val status: String? = null,
    val data: MovieListData? = null,
)
