/*
 * Picks and renders one full screen for the current route in routeState. Navigation works by
 * assigning a new Route value to that same state. Because MainContent reads routeState and the
 * other State holders during composition, each assignment or data change recomposes it and swaps
 * or refreshes the screen. Data actions go to TvViewModel through the action classes, and playback
 * events go to FirebaseAnalytics. Back actions lead to the route's returnRoute, or to Home from
 * the top-level screens.
 */
package me.solnero.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.google.firebase.analytics.FirebaseAnalytics

import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.Movie
import me.solnero.tv.ui.AccountScreen
import me.solnero.tv.ui.CatalogScreen
import me.solnero.tv.ui.DetailScreen
import me.solnero.tv.ui.HomeScreen
import me.solnero.tv.ui.MovieFilterScreen
import me.solnero.tv.ui.PlayerScreen
import me.solnero.tv.ui.SearchScreen
import me.solnero.tv.ui.SettingsScreen

/**
 * Its State parameters are read at each composition, so a route or data change swaps or refreshes
 * the screen.
 */
@Composable
internal fun MainContent(
    vm: TvViewModel,
    activity: MainActivity,
    routeState: MutableState<Route>,
    homeState: State<HomeState>,
    continueWatching: State<List<ContinueWatchingEntry>>,
    favorites: State<List<Movie>>,
    authState: State<TvAuthState>,
    versionCheckState: State<TvVersionCheckState>,
    cacheActionState: State<TvCacheActionState>,
    analytics: FirebaseAnalytics,
) {
    // Binding the route lets the Catalog, Detail and Player branches smart-cast it. Their
    // callbacks capture that exact route, so copy-based updates keep its other fields.
    when (val route = routeState.value) {
        Route.Home -> {
            HomeScreen(
                state = homeState.value,
                continueWatching = continueWatching.value,
                favorites = favorites.value,
                openMovie = HomeMovieDetailAction(routeState),
                playMovie = PlaybackFromHome(routeState),
                toggleFavorite = HomeToggleFavorite(vm),
                openCatalog = CatalogFromHome(routeState),
                openSearch = OpenSearch(routeState),
                openFilter = OpenFilter(routeState),
                openMyList = ShowMyListAction(routeState),
                openAccount = AccountRouteAction(routeState),
                openSettings = OpenSettings(routeState),
                onRetry = ReloadAction(vm),
                refreshIfStale = RefreshHomeAction(vm),
            )
        }

        is Route.Catalog -> {
            // Title and query come from the route Home or Detail built; back returns there.
            CatalogScreen(
                title = route.title,
                query = route.query,
                onBack = CatalogBackAction(route, routeState),
                openMovie = MovieDetailOfCurrentAction(route, routeState),
                playMovie = PlaybackOfCurrentAction(route, routeState),
                favorites = favorites.value,
                toggleFavorite = CatalogToggleFavorite(vm),
            )
        }

        // This route carries no arguments. Favorites is read here, so a change to it
        // recomposes the screen.
        Route.Search -> {
            SearchScreen(
                onBack = SearchBackToHome(routeState),
                openMovie = SearchMovieDetailAction(routeState),
                playMovie = SearchPlaybackAction(routeState),
                favorites = favorites.value,
                toggleFavorite = SearchOrFilterToggleFavorite(vm),
            )
        }

        // Reuses CatalogScreen with a null query and the favorites list passed as both seed
        // movies and favorites. Whenever the favorites state changes, the shown items change
        // with it.
        Route.MyList -> {
            CatalogScreen(
                title = "Phim đã yêu thích",
                query = null,
                seedMovies = favorites.value,
                onBack = MyListBackToHome(routeState),
                openMovie = MyListMovieDetailAction(routeState),
                playMovie = MyListPlaybackAction(routeState),
                favorites = favorites.value,
                toggleFavorite = MyListToggleFavorite(vm),
            )
        }

        // Connect and logout go to the view model, and their results come back to this screen
        // as a new authState value.
        Route.Account -> {
            AccountScreen(
                state = authState.value,
                onBack = AccountBackToHome(routeState),
                onConnect = ConnectTvAction(vm),
                onLogout = LogoutTvAction(vm),
            )
        }

        // The version comes from BuildConfig rather than from state. Exit finishes the
        // activity's task instead of returning to Home.
        Route.Settings -> {
            SettingsScreen(
                state = versionCheckState.value,
                cacheState = cacheActionState.value,
                currentVersion = BuildConfig.VERSION_NAME,
                currentVersionCode = BuildConfig.VERSION_CODE,
                onBack = SettingsBackToHome(routeState),
                onCheckForUpdate = CheckForUpdateAction(vm),
                onShowUpdate = ShowAvailableUpdateAction(vm),
                onClearCache = ClearCacheAction(vm),
                onExitApp = FinishTaskAction(activity),
            )
        }

        Route.Filter -> {
            MovieFilterScreen(
                onBack = FilterBackToHome(routeState),
                onOpenMovie = FilterMovieDetailAction(routeState),
                onPlay = FilterPlaybackAction(routeState),
                favorites = favorites.value,
                onToggleFavorite = SearchOrFilterToggleFavorite(vm),
            )
        }

        // The initial server and episode pick the selection again; back returns to the route
        // the detail was opened from, and playing records the choice in that Detail route.
        is Route.Detail -> {
            DetailScreen(
                movie = route.movie,
                initialServerIndex = route.initialServerIndex,
                initialEpisodeIndex = route.initialEpisodeIndex,
                initialServerName = route.initialServerName,
                initialEpisodeSlug = route.initialEpisodeSlug,
                initialEpisodeName = route.initialEpisodeName,
                onBack = NavigateBackFromDetail(route, routeState),
                onPlay = PlaybackSelected(route, routeState),
                onOpenMovie = DetailFromMovie(route, routeState),
                onOpenCatalog = CatalogOpened(route, routeState),
                isFavorite = favorites.value.any { it.slug == route.movie.slug },
                onToggleFavorite = DetailToggleFavorite(vm),
            )
        }

        // Progress, finish and movie views go to the view model for the route's request; another
        // episode replaces the route, and back returns to the route the player was opened from.
        is Route.Player -> {
            PlayerScreen(
                request = route.request,
                onBack = NavigateBackFromPlayer(route, routeState),
                onProgress = RecordProgress(vm, route),
                onFinished = MarkFinished(vm, route),
                onSelectRequest = PlayerSelectionChanged(route, routeState),
                onManualServerChange = SourceChangeAnalytics(analytics, route),
                onMovieViewQualified = RecordMovieView(vm, route),
                onToggleFavorite = PlayerToggleFavorite(vm),
                isFavorite = favorites.value.any { it.slug == route.request.movie.slug },
            )
        }
    }
}
