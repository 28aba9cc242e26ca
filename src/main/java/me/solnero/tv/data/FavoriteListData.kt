/*
 * Holds a list of FavoriteItem entries, which is empty when none is given.
 */
package me.solnero.tv.data

data class FavoriteListData(
    val items: List<FavoriteItem> = emptyList(),
)
