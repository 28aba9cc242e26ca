/*
 * Pairs a titled list of movies with a sliderUi string that defaults to "grid".
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

data class HomeSliderSection(
    val title: String,
    val movies: List<Movie>,
    val sliderUi: String = "grid"
)
