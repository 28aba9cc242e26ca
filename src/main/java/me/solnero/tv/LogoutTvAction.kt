/*
 * Delegates its no-argument invoke to the view model's logoutTv, bound at construction.
 */
package me.solnero.tv

internal class LogoutTvAction(
    private val viewModel: TvViewModel,
) : () -> Unit by viewModel::logoutTv
