/*
 * Delegates its no-argument invoke to the view model's logoutTv, bound at construction.
 */
package me.solnero.tv

internal class LogoutTvReference(
    private val viewModel: TvViewModel,
) : () -> Unit by viewModel::logoutTv
