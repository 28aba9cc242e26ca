/*
 * Pairs a list of movies with optional pagination info, both empty by default.
 */
package me.solnero.tv.data

data class MovieListData(
    val items: List<Movie> = emptyList(),
    val pagination: MovieListPagination? = null,
)
