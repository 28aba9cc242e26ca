/*
 * Wraps the selection of one movie into a click handler that takes no arguments.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Movie

internal fun filterResultSelectAction(selectMovie: (Movie) -> Unit, movie: Movie) = { selectMovie(movie) }
