/*
 * Tells the view model, by slug, that the playing movie has finished.
 */
package me.solnero.tv

internal class MarkFinished(
    private val viewModel: TvViewModel,
    private val current: Route,
) : () -> Unit {
    override fun invoke() {
        viewModel.markFinished((current as Route.Player).request.movie.slug)
    }
}
