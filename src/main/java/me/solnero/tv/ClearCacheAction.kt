/*
 * Forwards each cache target to the view model's clearCache through delegation.
 */
package me.solnero.tv

import me.solnero.tv.data.TvCacheTarget

internal class ClearCacheAction(
    private val viewModel: TvViewModel,
) : (TvCacheTarget) -> Unit by viewModel::clearCache
