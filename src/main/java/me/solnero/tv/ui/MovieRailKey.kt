/*
 * Index 3 with slug abc gives 3-abc, so repeated slugs stay distinct by index.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal object MovieRailKey : (Int, Movie) -> Any {
    override fun invoke(index: Int, movie: Movie): Any = "${index}-${movie.slug}"
}
