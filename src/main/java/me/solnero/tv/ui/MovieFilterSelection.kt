/*
 * Immutable filter choices: category and country sets, kind and year strings, and a sort that
 * defaults to UPDATED.
 */
package me.solnero.tv.ui

data class MovieFilterSelection(
    val categories: Set<String> = emptySet(),
    val countries: Set<String> = emptySet(),
    val movieKind: String = "",
    val year: String = "",
    val sort: MovieFilterSort = MovieFilterSort.UPDATED
)
