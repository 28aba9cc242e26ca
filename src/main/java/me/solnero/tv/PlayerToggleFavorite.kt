/*
 * Hands a movie from the player to the view model's favorite toggle.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

internal class PlayerToggleFavorite(
    private val viewModel: TvViewModel,
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) {
        viewModel.toggleFavorite(movie)
    }
}
