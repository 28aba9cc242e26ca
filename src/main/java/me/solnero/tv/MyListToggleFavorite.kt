/*
 * Passes each movie to the bound view model's toggleFavorite by delegation.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie

internal class MyListToggleFavorite(
    private val viewModel: TvViewModel,
) : (Movie) -> Unit by viewModel::toggleFavorite
