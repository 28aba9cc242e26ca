/*
 * Plain holder for paging metadata returned alongside a movie list.
 */
package me.solnero.tv.data

data class MovieListPagination(
    val totalItems: Int = 0,
    val totalItemsPerPage: Int = 20,
    val currentPage: Int = 1,
    val totalPages: Int = 1,
)
