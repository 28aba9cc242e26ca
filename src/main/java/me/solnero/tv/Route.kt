/*
 * Defines the closed set of screens the app can navigate to. Catalog, Detail and Player hold the
 * route to go back to, so leaving a screen can unwind a chain of earlier screens.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest

sealed interface Route {
    data object Home : Route
    data object Account : Route
    data class Catalog(
        val title: String,
        val query: Map<String, String>,
        val returnRoute: Route = Home
    ) : Route
    data object Search : Route
    data object Filter : Route
    data object MyList : Route
    data object Settings : Route
    /**
     * With the defaults, an index of -1 and empty strings, no server or episode has been picked
     * yet.
     */
    data class Detail(
        val movie: Movie,
        val returnRoute: Route,
        val initialServerIndex: Int = -1,
        val initialEpisodeIndex: Int = -1,
        val initialServerName: String = "",
        val initialEpisodeSlug: String = "",
        val initialEpisodeName: String = ""
    ) : Route
    data class Player(val request: PlaybackRequest, val returnRoute: Route) : Route
}
