/*
 * Delegates each movie to toggleFavorite, bound to the view model given at construction.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

internal class SearchOrFilterToggleFavorite(
    private val viewModel: TvViewModel,
) : (Movie) -> Unit by viewModel::toggleFavorite
