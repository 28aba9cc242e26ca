/*
 * Outcome of recording a movie view; skipped defaults to false.
 */
package me.solnero.tv.data

data class RecordMovieViewResult(val skipped: Boolean = false)
