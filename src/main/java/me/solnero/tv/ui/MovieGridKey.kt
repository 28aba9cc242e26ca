/*
 * Keys each grid cell by its movie's slug and ignores the index, so slugs must be unique.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal object MovieGridKey : (Int, Movie) -> Any {
    override fun invoke(index: Int, movie: Movie): Any {
        return movie.slug
    }
}
