/*
 * Pairs a string id with a Movie; FavoriteItem() gives an empty id and a default Movie.
 */
package me.solnero.tv.data

data class FavoriteItem(
    val id: String = "",
    val movie: Movie = Movie(),
)
