/*
 * Wraps an optional FavoriteListData, so callers must handle data being null.
 */
package me.solnero.tv.data

data class FavoriteListEnvelope(
    val data: FavoriteListData? = null,
)
