package me.solnero.tv.ui

import me.solnero.tv.data.Movie

// Result items share a single content type, so no type is reported.
internal fun filterResultsContentType(movies: List<Movie>): (Int) -> String? = { index ->
    movies[index]
    null
}
