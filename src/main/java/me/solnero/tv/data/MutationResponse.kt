/*
 * Result of a change request, where every field defaults to null when it is not supplied.
 */
package me.solnero.tv.data

data class MutationResponse(
    val saved: Boolean? = null,
    val isFavorite: Boolean? = null,
    val deleted: Boolean? = null,
    val count: Int? = null,
    val id: String? = null,
    val watchedAt: String? = null,
)
