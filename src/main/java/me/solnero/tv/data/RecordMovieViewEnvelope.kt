/*
 * Response wrapper for recording a movie view: status plus optional result.
 */
package me.solnero.tv.data

data class RecordMovieViewEnvelope(val status: String = "", val data: RecordMovieViewResult? = null)
