package me.solnero.tv.ui

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import me.solnero.tv.AccountRouteAction
import me.solnero.tv.CatalogFromHome
import me.solnero.tv.HomeMovieDetailAction
import me.solnero.tv.HomeToggleFavorite
import me.solnero.tv.OpenFilter
import me.solnero.tv.OpenSearch
import me.solnero.tv.OpenSettings
import me.solnero.tv.PlaybackFromHome
import me.solnero.tv.RefreshHomeAction
import me.solnero.tv.ReloadAction
import me.solnero.tv.Route
import me.solnero.tv.ShowMyListAction
import me.solnero.tv.TvViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp")
class HomeScreenTest : StubbedScreen() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val route = mutableStateOf<Route>(Route.Home)

    @Before fun start() { FirebaseApp.initializeApp(app) }

    // Home joined to the view model and the route as MainContent's Home branch joins it.
    private fun showHome(vm: TvViewModel) = compose.setContent {
        SolneRoTheme {
            HomeScreen(
                state = vm.state.collectAsState().value,
                continueWatching = vm.continueWatching.collectAsState().value,
                favorites = vm.favorites.collectAsState().value,
                openMovie = HomeMovieDetailAction(route),
                playMovie = PlaybackFromHome(route),
                toggleFavorite = HomeToggleFavorite(vm),
                openCatalog = CatalogFromHome(route),
                openSearch = OpenSearch(route),
                openFilter = OpenFilter(route),
                openMyList = ShowMyListAction(route),
                openAccount = AccountRouteAction(route),
                openSettings = OpenSettings(route),
                onRetry = ReloadAction(vm),
                refreshIfStale = RefreshHomeAction(vm),
            )
        }
    }

    @Test
    fun homeShowsTheStubsHeroAndRailsAndACardOpensItsDetail() {
        showHome(TvViewModel(app))
        waitForText("Phim bộ mới cập nhật")
        // The newest hot movie leads the hero; the most viewed one leads the top-today rail.
        listOf("Xem phim", "Top phim hôm nay", "Hành động", "Phim Hàn Quốc").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("Người Thắp Đèn Khu Chín")[0].assertExists()
        // Down from the hero to the first top-today card, OK opens its preview, and its detail
        // button (play, list, detail) opens the movie's detail route.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown); pressKey(Key.DirectionCenter) }
        waitForText("Phát")
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.DirectionRight); pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        val detail = route.value as Route.Detail
        assertEquals("bao-cat-phuong-nam" to Route.Home, detail.movie.slug to detail.returnRoute)
    }

    // The view model's own jobs resume on the main looper, which a condition on its state has to run.
    private fun untilIdle(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); condition() }

    @Test
    fun aMovieFinishedWhileSignedInStaysOffContinueWatchingAfterTheNextSync() {
        val vm = TvViewModel(app)
        showHome(vm)
        vm.connectTv(StubbedApp.server.issuePairingCode("u1"))
        // The account's history (Bến Đò Sương Mù at 22%) fills the continue-watching rail.
        waitForText("Tiếp tục xem")
        vm.markFinished("ben-do-suong-mu")
        untilIdle { vm.pendingWatchHistory.isEmpty() }
        compose.onNodeWithText("Tiếp tục xem").assertDoesNotExist()
        // The next start's account sync (favourites and history arrive together) leaves it out.
        val next = TvViewModel(app)
        untilIdle { next.favorites.value.isNotEmpty() }
        assertEquals(emptyList<String>(), next.continueWatching.value.map { it.movie.slug })
    }

    @Test
    fun theErrorStatesRetryLoadsHomeAgain() {
        StubbedApp.offline {
            showHome(TvViewModel(app))
            waitForText("Thử lại")
        }
        compose.onNodeWithText("Thử lại").performClick()
        waitForText("Phim bộ mới cập nhật")
        compose.onNodeWithText("Thử lại").assertDoesNotExist()
    }
}
