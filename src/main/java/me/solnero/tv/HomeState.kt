/*
 * Holds the home screen data; its defaults give the starting state: loading, empty lists and no
 * error.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

data class HomeState(
    val loading: Boolean = true,
    val hero: List<Movie> = emptyList(),
    val sections: List<HomeSliderSection> = emptyList(),
    val error: String? = null,
    val topToday: List<Movie> = emptyList()
)
