/*
 * Each sort option pairs a display label with a field path string.
 */
package me.solnero.tv.ui

enum class MovieFilterSort(val label: String, val field: String) {
    UPDATED("Mới cập nhật", "modified.time"),
    NEWEST("Mới nhất", "year"),
    TMDB("Điểm TMDB", "tmdb.vote_average")
}
