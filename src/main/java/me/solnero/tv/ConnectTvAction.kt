/*
 * Passes the entered code string unchanged to the view model's connectTv.
 */
package me.solnero.tv

internal class ConnectTvAction(
    private val viewModel: TvViewModel,
) : (String) -> Unit {
    // The returned Job is ignored.
    override fun invoke(code: String) {
        viewModel.connectTv(code)
    }
}
