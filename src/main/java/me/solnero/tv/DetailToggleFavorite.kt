/*
 * Hands a movie chosen on the detail screen to the view model's favorite toggle.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

internal class DetailToggleFavorite(
    private val viewModel: TvViewModel,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        viewModel.toggleFavorite(movie)
    }
}
