/*
 * Tests the catalog and search screens at a fixed 960x540 dp xhdpi size. They cover a query keyed
 * by first letter or by category, recovery after an offline fetch, focus on an empty list, the
 * two-character search minimum, and a favourites list whose preview plays, toggles and opens
 * movies. Several tests change Compose state (query or favorites) after setContent and then wait
 * for text, so the same composed screen must react to new parameters. compose and waitForText come
 * from StubbedScreen.
 */
package me.solnero.tv.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-xhdpi")
class CatalogScreenTest : StubbedScreen() {
    @Test
    fun aLetterListsTheWebsiteAzPageAndFiltersListTheApiPage() {
        // Because query is held in mutableStateOf, reassigning it recomposes the same
        // CatalogScreen with a new map rather than building a new screen.
        var query by mutableStateOf(mapOf("startsWith" to "B"))
        compose.setContent { SolneRoTheme { CatalogScreen("Phim", query, onBack = {}, openMovie = {}, playMovie = {}, favorites = emptyList(), toggleFavorite = {}) } }
        waitForText("Bão Cát Phương Nam")
        listOf("Bến Đò Sương Mù", "Bếp Lửa Nửa Đêm").forEach { compose.onNodeWithText(it).assertExists() }
        // Hẻm Núi Lặng Tiếng starts with H, so its absence shows that the first list is filtered
        // by the letter and does not list everything.
        compose.onNodeWithText("Hẻm Núi Lặng Tiếng").assertDoesNotExist()
        query = mapOf("category" to "kinh-di")
        waitForText("Hẻm Núi Lặng Tiếng")
        // After the switch the B title must be gone, which shows that the category list replaces
        // the letter list rather than adding to it.
        compose.onNodeWithText("Bão Cát Phương Nam").assertDoesNotExist()
    }

    @Test
    fun aFailedFetchGivesWayToTheNextQuerysMovies() {
        var query by mutableStateOf(mapOf("category" to "kinh-di"))
        // The screen is composed inside StubbedApp.offline, and its first fetch is left to finish
        // there until the loading text is gone, so that fetch fails; both later queries run after
        // the block returns.
        StubbedApp.offline {
            compose.setContent { SolneRoTheme { CatalogScreen("Phim", query, onBack = {}, openMovie = {}, playMovie = {}, favorites = emptyList(), toggleFavorite = {}) } }
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Đang tải phim…").fetchSemanticsNodes().isEmpty() }
        }
        // The failed category fetch must leave no movie of that category on screen.
        compose.onNodeWithText("Hẻm Núi Lặng Tiếng").assertDoesNotExist()
        // Two more queries for the same title, the second while the first one's fetch runs: neither
        // the failed fetch's error nor the cancelled fetch may hide the list that arrives last.
        query = mapOf("startsWith" to "H")
        compose.waitForIdle()
        query = mapOf("startsWith" to "B")
        waitForText("Bão Cát Phương Nam")
    }

    @Test
    fun downFromTheBackButtonOfAnEmptyListStaysOnIt() {
        // This call passes the movie list itself as the third argument with a null query, and that
        // list is empty.
        compose.setContent { SolneRoTheme { CatalogScreen("Danh sách của tôi", null, emptyList(), onBack = {}, openMovie = {}, playMovie = {}, favorites = emptyList(), toggleFavorite = {}) } }
        compose.onNodeWithText("Chưa tìm thấy phim phù hợp.").assertExists()
        // The list is empty, so nothing lies below the back button; pressing down twice must still
        // leave focus where it started.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown) }
        // The content description sits on the icon, so its parent, the focusable button, is the
        // node checked for focus.
        compose.onNodeWithContentDescription("Quay lại").onParent().assertIsFocused()
    }

    @Test
    fun searchAsksForTwoCharactersThenListsMatches() {
        compose.setContent { SolneRoTheme { SearchScreen(onBack = {}, openMovie = {}, playMovie = {}, favorites = emptyList(), toggleFavorite = {}) } }
        compose.onNodeWithText("Tên phim, diễn viên hoặc từ khóa…").performTextInput("m")
        compose.onNodeWithText("Nhập ít nhất 2 ký tự để tìm phim").assertExists()
        // performTextReplacement swaps the whole text, so the field holds "meo" and not "mmeo";
        // the node is found by its current text "m".
        compose.onNodeWithText("m").performTextReplacement("meo")
        // The expected match is spelt "Mèo" with a diacritic that the typed query lacks.
        waitForText("Chú Mèo Đi Ngao Du")
        compose.onNodeWithText("Bão Cát Phương Nam").assertDoesNotExist()
    }

    @Test
    fun myListShowsTheFavouritesAndThePreviewTogglesOpensAndPlays() {
        // The same state is both the list shown and the favourite set, and toggleFavorite removes
        // by slug, so un-favouriting from the preview shrinks the displayed list.
        var favorites by mutableStateOf(listOf(Movie(name = "Bến Đò Sương Mù", slug = "ben-do-suong-mu"), Movie(name = "Hẻm Núi Lặng Tiếng", slug = "hem-nui-lang-tieng")))
        val opened = mutableListOf<String>()
        val played = mutableListOf<PlaybackRequest>()
        compose.setContent {
            SolneRoTheme {
                CatalogScreen("Danh sách của tôi", null, favorites, onBack = {}, openMovie = { opened += it.slug }, playMovie = { played += it },
                    favorites = favorites, toggleFavorite = { movie -> favorites = favorites.filterNot { it.slug == movie.slug } })
            }
        }
        compose.onNodeWithText("Hẻm Núi Lặng Tiếng").assertExists()
        compose.onNodeWithText("Đang tải phim…").assertDoesNotExist()
        // Back button, then down to the first card and OK opens its preview; the play button takes focus.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionDown); pressKey(Key.DirectionCenter) }
        waitForText("Phát")
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitUntil(5_000) { played.isNotEmpty() }
        // The first card, Bến Đò Sương Mù, must start playing at episode index 0.
        assertEquals("ben-do-suong-mu" to 0, played.single().movie.slug to played.single().episodeIndex)
        // One right moves from the play button to the list button; pressing it removes Bến Đò
        // Sương Mù from favorites.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        assertEquals(listOf("hem-nui-lang-tieng"), favorites.map { it.slug })
        // The preview's list button now offers to add the movie back; useUnmergedTree is needed
        // because the description sits on a child that is merged into the button.
        compose.onNodeWithContentDescription("Thêm vào danh sách", useUnmergedTree = true).assertExists()
        // One more right reaches the detail button, which passes the previewed movie to openMovie,
        // still Bến Đò Sương Mù even though it has left favorites.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        assertEquals(listOf("ben-do-suong-mu"), opened)
    }
}
