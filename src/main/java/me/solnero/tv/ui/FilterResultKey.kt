/*
 * Keys a result by the movie's id, else its slug, else its name; the index is ignored.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal val filterResultKey: (Int, Movie) -> String = { _, movie ->
    movie.id.ifBlank { movie.slug.ifBlank { movie.name } }
}
