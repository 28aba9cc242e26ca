/*
 * Forwards each movie to the view model's toggleFavorite through interface delegation.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

internal class CatalogToggleFavorite(
    private val viewModel: TvViewModel,
) : (Movie) -> Unit by viewModel::toggleFavorite
