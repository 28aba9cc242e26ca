/*
 * Binds one movie to the open callback, giving the card a click handler with no arguments.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal class RecommendedMovieOpenAction(
    private val openMovie: (Movie) -> Unit,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        openMovie(movie)
    }
}
