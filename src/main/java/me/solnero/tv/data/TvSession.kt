/*
 * Pairs an access token with its user, as TvSessionStore holds them.
 */
package me.solnero.tv.data

data class TvSession(
    val accessToken: String,
    val user: TvUser,
)
