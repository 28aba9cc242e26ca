/*
 * Records, through the view model, a view of the movie in the current player route by its slug.
 */
package me.solnero.tv

internal class RecordMovieView(
    private val viewModel: TvViewModel,
    private val current: Route,
) : () -> Unit {
    override fun invoke() {
        viewModel.recordMovieView((current as Route.Player).request.movie.slug)
    }
}
