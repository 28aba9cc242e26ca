/*
 * Exposes the view model API's TV app version call as a suspend function object.
 */
package me.solnero.tv

internal class TvAppVersionRequest(private val viewModel: TvViewModel) {
    suspend operator fun invoke() = viewModel.api.tvAppVersion()
}
