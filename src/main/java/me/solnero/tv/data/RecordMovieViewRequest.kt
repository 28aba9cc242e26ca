/*
 * Request body naming, by slug, the movie whose view is recorded.
 */
package me.solnero.tv.data

data class RecordMovieViewRequest(val slug: String)
