/*
 * Keys by slug alone, so slugs must be unique within the list.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal object RecommendedMovieKey : (Int, Movie) -> Any {
    override fun invoke(index: Int, movie: Movie): Any = movie.slug
}
