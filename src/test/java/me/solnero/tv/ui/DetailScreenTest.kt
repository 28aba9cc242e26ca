/*
 * Runs DetailScreen wired to the route actions NavigateBackFromDetail, PlaybackSelected,
 * DetailFromMovie and CatalogOpened, all of which write one Route state. Each user step is checked
 * by reading which Route that state holds afterwards: a Player route after choosing an episode,
 * the player's returnRoute shown again as the detail, and a Catalog route after a genre.
 */
package me.solnero.tv.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import me.solnero.tv.CatalogOpened
import me.solnero.tv.DetailFromMovie
import me.solnero.tv.NavigateBackFromDetail
import me.solnero.tv.PlaybackSelected
import me.solnero.tv.Route
import me.solnero.tv.data.Movie
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class DetailScreenTest : StubbedScreen() {
    /**
     * Matches a clickable node that has the text in one of its descendants, since the label sits
     * inside the button; the bare text node has no click action and never matches.
     */
    private fun button(text: String) = compose.onNode(hasClickAction() and hasAnyDescendant(hasText(text)))

    @Test
    fun listsServersAndEpisodesPlaysTheChosenOneAndOpensATaxonomyCatalog() {
        // A summary as a rail holds it (no servers), so the screen reads phim/{slug}.
        val routeState = mutableStateOf<Route>(Route.Detail(Movie(name = "Thành Phố Trong Gương", slug = "thanh-pho-trong-guong"), Route.Home))
        compose.setContent {
            SolneRoTheme {
                // Reading routeState.value inside the composition makes later writes recompose, so
                // setting the return route redraws the detail with that route's initial server and
                // episode.
                val route = routeState.value
                if (route is Route.Detail) DetailScreen(
                    route.movie, route.initialServerIndex, route.initialEpisodeIndex, route.initialServerName,
                    route.initialEpisodeSlug, route.initialEpisodeName,
                    onBack = NavigateBackFromDetail(route, routeState), onPlay = PlaybackSelected(route, routeState),
                    onOpenMovie = DetailFromMovie(route, routeState), onOpenCatalog = CatalogOpened(route, routeState),
                    isFavorite = false, onToggleFavorite = {},
                )
            }
        }
        waitForText("Vietsub #2")
        compose.onNodeWithText("Vietsub #1").assertExists()
        compose.onNodeWithText("Tập 3").assertExists()

        // The second server, then OK on its second episode starts the player there.
        button("Vietsub #2").performSemanticsAction(SemanticsActions.OnClick)
        // Focus is requested first so that the key press goes to Tập 2; playback is started
        // through OK on the key path, not through OnClick.
        button("Tập 2").performSemanticsAction(SemanticsActions.RequestFocus)
        button("Tập 2").performKeyInput { pressKey(Key.DirectionCenter) }
        val player = routeState.value as Route.Player
        // Indexes are zero-based here: server 1 is Vietsub #2 and episode 1 is Tập 2, whose slug
        // is tap-2.
        assertEquals(listOf(1, 1, "tap-2"), listOf(player.request.serverIndex, player.request.episodeIndex, player.request.episodeSlug))

        // Back from the player reopens the detail with that episode focused; a genre opens its catalog.
        routeState.value = player.returnRoute
        // Focus moves only after recomposition, so this polls for up to 5 s for a focused node
        // holding Tập 2 before asserting it.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasAnyDescendant(hasText("Tập 2"))).fetchSemanticsNodes().isNotEmpty() }
        button("Tập 2").assertIsFocused()
        button("Hành Động").performSemanticsAction(SemanticsActions.OnClick)
        // The catalog's return route is player.returnRoute, the detail now shown, and the genre's
        // slug becomes the category query.
        assertEquals(Route.Catalog("Hành Động", mapOf("category" to "hanh-dong"), player.returnRoute), routeState.value)
    }
}
