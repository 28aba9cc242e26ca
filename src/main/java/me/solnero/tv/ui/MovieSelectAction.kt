/*
 * Binds one movie to the selection callback as a no-argument click handler.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal class MovieSelectAction(
    private val selectMovie: (Movie) -> Unit,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        selectMovie(movie)
    }
}
