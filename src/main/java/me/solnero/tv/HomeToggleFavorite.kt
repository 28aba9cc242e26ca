/*
 * Hands a movie from the home screen to the view model's favorite toggle.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

internal class HomeToggleFavorite(
    private val viewModel: TvViewModel,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        viewModel.toggleFavorite(movie)
    }
}
