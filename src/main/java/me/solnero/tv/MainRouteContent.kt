/*
 * Picks and renders one full screen for the current route in routeState. Navigation works by
 * assigning a new Route value to that same state. Because invoke reads routeState and the other
 * State holders during composition, each assignment or data change recomposes it and swaps or
 * refreshes the screen. Data actions go to TvViewModel through method references, and playback
 * events go to FirebaseAnalytics. Back actions lead to Home, except from the player, which
 * rebuilds a Detail route for the movie that was playing.
 */
package me.solnero.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.google.firebase.analytics.FirebaseAnalytics

import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.ui.AccountScreen
import me.solnero.tv.ui.CatalogScreen
import me.solnero.tv.ui.DetailScreen
import me.solnero.tv.ui.HomeScreen
import me.solnero.tv.ui.MovieFilterScreen
import me.solnero.tv.ui.PlayerScreen
import me.solnero.tv.ui.SearchScreen
import me.solnero.tv.ui.SettingsScreen

/**
 * Implements a composable function type, so an instance can be passed where composable content is
 * expected. Its State fields are read at each composition, not copied at construction.
 */
private class MainRouteContent(
    private val vm: TvViewModel,
    private val activity: MainActivity,
    private val routeState: MutableState<Route>,
    private val homeState: State<HomeState>,
    private val continueWatching: State<List<ContinueWatchingEntry>>,
    private val favorites: State<List<Movie>>,
    private val authState: State<TvAuthState>,
    private val versionCheckState: State<TvVersionCheckState>,
    private val cacheActionState: State<TvCacheActionState>,
    private val analytics: FirebaseAnalytics,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Binding the route lets the Catalog, Detail and Player branches smart-cast it. Their
        // callbacks capture that exact route, so copy-based updates keep its other fields.
        when (val route = routeState.value) {
            Route.Home -> {
                // The key-less remember calls keep the same navigation lambdas across
                // recompositions while Home stays shown. This works because they capture only
                // routeState, a constructor field. The user is null when authState has no session.
                HomeScreen(
                    state = homeState.value,
                    onPickCard = vm::pickCard,
                    onMovieDetail = vm::openMovieDetail,
                    onOpenMovie = remember { { movie: Movie -> routeState.value = Route.Detail(movie) } },
                    onPlay = remember { { request: PlaybackRequest -> routeState.value = Route.Player(request) } },
                    continueItems = continueWatching.value,
                    favorites = favorites.value,
                    onResume = vm::resumeContinueWatching,
                    onOpenCatalog = remember { { title: String, query: String -> routeState.value = Route.Catalog(title, query) } },
                    onOpenSearch = remember { { routeState.value = Route.Search } },
                    onOpenFilter = remember { { routeState.value = Route.Filter } },
                    onOpenFavorites = remember { { routeState.value = Route.MyList } },
                    onOpenAccount = remember { { routeState.value = Route.Account } },
                    onOpenSettings = remember { { routeState.value = Route.Settings } },
                    user = authState.value.session?.user,
                )
            }

            is Route.Catalog -> {
                // These callbacks are plain lambdas, created again on every recomposition. Title
                // and query come from the route Home built through onOpenCatalog.
                CatalogScreen(
                    title = route.title,
                    query = route.query,
                    onBack = { routeState.value = Route.Home },
                    onOpenMovie = { routeState.value = Route.Detail(it) },
                    onPlay = { routeState.value = Route.Player(it) },
                    favorites = favorites.value,
                    onToggleFavorite = vm::toggleFavorite,
                )
            }

            // This route carries no arguments. Callbacks are remembered as on Home, and favorites
            // is read here, so a change to it recomposes the screen.
            Route.Search -> {
                SearchScreen(
                    onBack = remember { { routeState.value = Route.Home } },
                    onOpenMovie = remember { { movie: Movie -> routeState.value = Route.Detail(movie) } },
                    onPlay = remember { { request: PlaybackRequest -> routeState.value = Route.Player(request) } },
                    favorites = favorites.value,
                    onToggleFavorite = vm::toggleFavorite,
                )
            }

            // Reuses CatalogScreen with a null query and the favorites list passed as both items
            // and favorites. Whenever the favorites state changes, the shown items change with it.
            Route.MyList -> {
                val movies = favorites.value
                CatalogScreen(
                    title = "Phim đã yêu thích",
                    query = null,
                    items = movies,
                    emptyMessage = "Bạn chưa có phim yêu thích. Hãy mở một phim và chọn Yêu thích.",
                    onBack = remember { { routeState.value = Route.Home } },
                    onOpenMovie = remember { { movie: Movie -> routeState.value = Route.Detail(movie) } },
                    onPlay = remember { { request: PlaybackRequest -> routeState.value = Route.Player(request) } },
                    favorites = favorites.value,
                    onToggleFavorite = vm::toggleFavorite,
                )
            }

            // Login and logout go to the view model, and their results come back to this screen as
            // a new authState value.
            Route.Account -> {
                AccountScreen(
                    state = authState.value,
                    onBack = remember { { routeState.value = Route.Home } },
                    onLogin = vm::login,
                    onLogout = vm::logout,
                )
            }

            // The version literals are written here rather than read from state.
            // remember(activity) rebuilds the exit lambda for a different activity, and exit
            // finishes the activity instead of returning to Home.
            Route.Settings -> {
                SettingsScreen(
                    versionCheckState = versionCheckState.value,
                    cacheActionState = cacheActionState.value,
                    currentVersion = "0.2.31",
                    currentVersionCode = 32,
                    onBack = remember { { routeState.value = Route.Home } },
                    onCheckUpdate = vm::checkForAppUpdate,
                    onClearCache = vm::clearCache,
                    onClearCachedItem = vm::clearCachedItem,
                    onExit = remember(activity) { { activity.finish() } },
                )
            }

            // Built the same way as Search: no route arguments, remembered callbacks and favorites
            // read here.
            Route.Filter -> {
                MovieFilterScreen(
                    onBack = remember { { routeState.value = Route.Home } },
                    onOpenMovie = remember { { movie: Movie -> routeState.value = Route.Detail(movie) } },
                    onPlay = remember { { request: PlaybackRequest -> routeState.value = Route.Player(request) } },
                    favorites = favorites.value,
                    onToggleFavorite = vm::toggleFavorite,
                )
            }

            is Route.Detail -> {
                // Selections live inside the Detail route. onSelectEpisode writes a copy that
                // changes only the two indices and keeps the movie and the stored server name,
                // slug and episode name. Opening another movie builds a Detail route with only the
                // movie given. isFavorite compares slugs, not Movie instances.
                DetailScreen(
                    movie = route.movie,
                    selectedServerIndex = route.selectedServerIndex,
                    selectedEpisodeIndex = route.selectedEpisodeIndex,
                    selectedServerName = route.selectedServerName,
                    selectedEpisodeSlug = route.selectedEpisodeSlug,
                    selectedEpisodeName = route.selectedEpisodeName,
                    onBack = { routeState.value = Route.Home },
                    onPlay = { request -> routeState.value = Route.Player(request) },
                    onOpenMovie = { movie -> routeState.value = Route.Detail(movie) },
                    onSelectEpisode = { serverIndex, episodeIndex ->
                        routeState.value = route.copy(
                            selectedServerIndex = serverIndex,
                            selectedEpisodeIndex = episodeIndex,
                        )
                    },
                    isFavorite = favorites.value.any { it.slug == route.movie.slug },
                    onToggleFavorite = vm::toggleFavorite,
                )
            }

            is Route.Player -> {
                // Progress, completion and failure callbacks use the request in the route captured
                // at this composition, and progress passes the request's episode as override.
                // onEpisodeChange replaces only the request inside the current Player route. Back
                // rebuilds a Detail route with server index defaulting to 0. The episode index is
                // the within-server position of the first episode, across all servers, whose slug
                // equals selectedEpisodeKey, else 0. For servers A [a, b] and B [c, d] with key d,
                // the pairs are (a,0), (b,1), (c,0), (d,1), giving index 1.
                PlayerScreen(
                    request = route.request,
                    onBack = {
                        routeState.value = Route.Detail(
                            movie = route.request.movie,
                            selectedServerIndex = route.request.serverIndex ?: 0,
                            selectedEpisodeIndex = route.request.selectedEpisodeKey.takeIf { it.isNotBlank() }?.let { key ->
                                route.request.movie.episodes.flatMap { server ->
                                    server.items.mapIndexed { index, episode -> episode to index }
                                }.firstOrNull { (episode, _) -> episode.slug == key }?.second ?: 0
                            } ?: 0,
                            selectedServerName = route.request.selectedEpisodeKey.takeIf { it.isNotBlank() }?.let { key ->
                                route.request.movie.episodes.firstOrNull { server ->
                                    server.items.any { episode -> episode.slug == key }
                                }?.name
                            }.orEmpty(),
                            selectedEpisodeSlug = route.request.selectedEpisodeKey.ifBlank {
                                // The server name is that of the first server holding the key (B
                                // in the example). With a blank key, the slug falls back to the
                                // request's episode slug, or to empty with no episode, while the
                                // index stays 0 and both names are empty.
                                route.request.episode?.slug.orEmpty()
                            },
                            selectedEpisodeName = route.request.selectedEpisodeKey.takeIf { it.isNotBlank() }?.let { key ->
                                route.request.movie.episodes
                                    .flatMap { it.items }
                                    .firstOrNull { it.slug == key }
                                    ?.name
                            }.orEmpty(),
                        )
                    },
                    onEpisodeChange = { nextRequest ->
                        routeState.value = route.copy(request = nextRequest)
                    },
                    onPlaybackProgress = { state, positionMs, durationMs ->
                        vm.saveContinueWatching(
                            movie = route.request.movie,
                            state = state,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            episodeOverride = route.request.episode,
                        )
                    },
                    onPlaybackCompleted = {
                        vm.clearContinueWatching(route.request.movie)
                    },
                    onPlaybackEvent = { name, params ->
                        analytics.logEvent(name, params)
                    },
                    onReportPlaybackFailure = {
                        vm.reportFailedPlaybackSource(route.request)
                    },
                )
            }
        }
    }
}
