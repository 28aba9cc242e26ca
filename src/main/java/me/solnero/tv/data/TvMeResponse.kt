/*
 * Wraps a single user, defaulting to an empty TvUser when none is given.
 */
package me.solnero.tv.data

data class TvMeResponse(val user: TvUser = TvUser())
