/*
 * Delegates invocation to the view model's showAvailableUpdate, bound when this is constructed.
 */
package me.solnero.tv

internal class ShowAvailableUpdateAction(
    private val viewModel: TvViewModel,
) : () -> Unit by viewModel::showAvailableUpdate
