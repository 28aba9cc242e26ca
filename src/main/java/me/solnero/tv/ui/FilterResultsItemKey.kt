/*
 * Adapts an index-and-movie key function into an index-only one by looking each movie up in the
 * list.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal fun ((Int, Movie) -> String).filterResultsItemKey(movies: List<Movie>): (Int) -> String = { index ->
    this(index, movies[index])
}
