/*
 * Pairs a movie list's optional status text with its optional data.
 */
package me.solnero.tv.data

/**
 * Both default to null, so neither is required to build one.
 */
data class MovieListEnvelope(val status: String? = null, val data: MovieListData? = null)
