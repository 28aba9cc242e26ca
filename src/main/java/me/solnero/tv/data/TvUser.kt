/*
 * Holds a user's profile fields; missing strings default to empty, while displayName and avatar
 * default to null.
 */
package me.solnero.tv.data

data class TvUser(
    val id: String = "",
    val username: String = "",
    val displayName: String? = null,
    val email: String = "",
    val avatar: String? = null,
    val role: String = "",
)
