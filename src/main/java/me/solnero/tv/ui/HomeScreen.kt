/*
 * The home screen: a fixed top navigation over a vertically scrolling page that holds the hero (the
 * hot movies, one at a time), the rails (top today, continue watching, favourites, then the slider
 * sections in the order HomeFirstRail gives) and the A–Z footer that opens a catalog. A card opens
 * MoviePreviewDialog over the page. Without content, the page shows loading or the error with retry.
 */
package me.solnero.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.solnero.tv.HomeState
import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest

/** Footer tokens, read by FooterItemContent: "All", "#" and the letters. */
private val FooterTokens = listOf("All", "#") + ('A'..'Z').map(Char::toString)

/**
 * Keeps all screen-level state itself: the page scroll, the focus requesters and the previewed
 * movie. It takes data and actions from the caller. State flows down into HomeHero, MovieRail and
 * the footer row, and a chosen card flows back up through selectMovie into preview, which
 * MoviePreviewDialog reads at the end.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    state: HomeState,
    continueWatching: List<ContinueWatchingEntry>,
    favorites: List<Movie>,
    openMovie: (Movie) -> Unit,
    playMovie: (PlaybackRequest) -> Unit,
    toggleFavorite: (Movie) -> Unit,
    openCatalog: (String, Map<String, String>) -> Unit,
    openSearch: () -> Unit,
    openFilter: () -> Unit,
    openMyList: () -> Unit,
    openAccount: () -> Unit,
    openSettings: () -> Unit,
    onRetry: () -> Unit,
    refreshIfStale: () -> Unit,
) {
    // One scroll state is shared by the page Column, the stale-refresh effect and the
    // scroll-to-top and down-to-hero actions, so all of them act on the same vertical position.
    val homeScrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Attached to the hero's first button; it is the target of the initial focus effect and of
    // D-pad down from the top navigation.
    val heroPlayFocus = remember { FocusRequester() }
    // One requester and one list state serve whichever rail comes first; railFocus and railState
    // hand them only to that rail, so no two rails attach the same requester.
    val firstRailFocus = remember { FocusRequester() }
    val firstRailState = rememberLazyListState()
    // Attached to the spacer under the footer row; it is handed to the footer item content
    // together with the coroutine scope.
    val azBottomRequester = remember { BringIntoViewRequester() }
    // The movie whose preview dialog is open, or null when none is.
    var preview by remember { mutableStateOf<Movie?>(null) }
    // Remembered once, so the hero and every rail get the same lambda instance across
    // recompositions; it writes through the delegated state, so it never holds a stale value.
    val selectMovie: (Movie) -> Unit = remember { { movie -> preview = movie } }
    // Wrapped so the long-running effect below reaches the latest refreshIfStale without
    // restarting when the caller passes a new lambda.
    val currentRefreshIfStale = rememberUpdatedState(refreshIfStale)
    // Keyed only on the scroll state, so it starts once while the screen stays composed; the
    // refresher is built and invoked inside the effect's coroutine and is cancelled with it.
    LaunchedEffect(homeScrollState) { HomeContentStaleRefresher(homeScrollState, currentRefreshIfStale)() }
    // Lookup from slug to entry, rebuilt only when the list changes; with duplicate slugs
    // associateBy keeps the last entry. Every rail passes it down, so progress shows on a watched
    // movie whichever rail it appears in.
    val continueWatchingBySlug = remember(continueWatching) { continueWatching.associateBy { it.movie.slug } }
    // Follows the same order the rails are laid out below. For example, with no top-today movies,
    // an empty continue-watching list and two favourites, the result is FAVORITES.
    val firstRail = when {
        state.topToday.isNotEmpty() -> HomeFirstRail.TOP_TODAY
        continueWatching.isNotEmpty() -> HomeFirstRail.CONTINUE_WATCHING
        favorites.isNotEmpty() -> HomeFirstRail.FAVORITES
        else -> HomeFirstRail.SECTIONS
    }
    // SECTIONS is also the fallback when there are no sections, so this checks whether any rail is
    // drawn at all; without one, the hero gets no down target.
    val hasRails = firstRail != HomeFirstRail.SECTIONS || state.sections.isNotEmpty()
    // These local helpers return the shared requester or list state for the first rail and null
    // for every other rail.
    fun railFocus(rail: HomeFirstRail) = firstRailFocus.takeIf { rail == firstRail }
    fun railState(rail: HomeFirstRail) = firstRailState.takeIf { rail == firstRail }

    // Launched in the composition scope so the scroll runs outside the focus callback; both the
    // navigation and the hero call it when they gain focus.
    val scrollToTop: () -> Unit = { scope.launch { HomeContentScrollToTop(homeScrollState)() } }
    // Kept as a composable lambda because it is placed in two branches: over the message when
    // nothing has loaded, and over the hero's backdrop.
    val topNavigation = @Composable {
        // D-pad down is intercepted only when a hero exists; with an empty hero, onDown is null
        // and the key falls through to normal focus search.
        HomeTopNavigation(
            openSearch, openFilter, openMyList, openAccount, openSettings,
            onFocused = scrollToTop,
            onDown = if (state.hero.isEmpty()) null else { { scope.launch { navigateDownToHero(homeScrollState, heroPlayFocus) } } },
        )
    }

    Box(Modifier.fillMaxSize().background(SiteBackground)) {
        when {
            // Only all three lists being empty counts as no content. A page with just sections or
            // just top-today movies still takes the scrolling branch, where the hero box keeps its
            // height but draws nothing.
            state.hero.isEmpty() && state.sections.isEmpty() && state.topToday.isEmpty() -> {
                // The message fills the screen first, and the navigation is drawn after it, so the
                // navigation sits on top.
                HomeMessage(state.loading, state.error, onRetry)
                topNavigation()
            }
            else -> Column(Modifier.fillMaxSize().verticalScroll(homeScrollState)) {
                // The navigation lies over the top of the hero's backdrop and scrolls with it.
                Box {
                    // downFocus links the hero buttons to the first rail's first card only while
                    // that rail is scrolled to its start; otherwise it is null and focus search
                    // picks the target.
                    HomeHero(
                        movies = state.hero,
                        favorites = favorites,
                        playFocus = heroPlayFocus,
                        // The requester sits on the first card, which a rail scrolled off its start has not composed.
                        downFocus = firstRailFocus.takeIf { hasRails && firstRailState.firstVisibleItemIndex == 0 },
                        onFocused = scrollToTop,
                        selectMovie = selectMovie,
                        openMovie = openMovie,
                        toggleFavorite = toggleFavorite,
                    )
                    // Drawn after the hero inside the same Box, so it overlays the backdrop
                    // instead of pushing it down.
                    topNavigation()
                }
                // Each rail is drawn only when its list is non-empty, in the same order used to
                // pick firstRail, so the shared requester always lands on the topmost rail.
                if (state.topToday.isNotEmpty()) {
                    MovieRail("Top phim hôm nay", state.topToday, "rankedSkew", selectMovie, continueWatchingBySlug, railFocus(HomeFirstRail.TOP_TODAY), railState(HomeFirstRail.TOP_TODAY))
                }
                // The cards are built from each entry's movie; MovieCard finds the entry again
                // through continueWatchingBySlug to draw its progress.
                if (continueWatching.isNotEmpty()) {
                    MovieRail("Tiếp tục xem", continueWatching.map { it.movie }, "backdropPoster", selectMovie, continueWatchingBySlug, railFocus(HomeFirstRail.CONTINUE_WATCHING), railState(HomeFirstRail.CONTINUE_WATCHING))
                }
                if (favorites.isNotEmpty()) {
                    // Favourites use poster cards, except that a favourite with a
                    // continue-watching entry becomes a wide card.
                    MovieRail("Danh sách của tôi", favorites, "grid", selectMovie, continueWatchingBySlug, railFocus(HomeFirstRail.FAVORITES), railState(HomeFirstRail.FAVORITES))
                }
                // Each section uses its own sliderUi. Only the section at index 0 can take the
                // first-rail requester and state, and only when no earlier rail exists.
                state.sections.forEachIndexed { index, section ->
                    MovieRail(section.title, section.movies, section.sliderUi, selectMovie, continueWatchingBySlug, railFocus(HomeFirstRail.SECTIONS).takeIf { index == 0 }, railState(HomeFirstRail.SECTIONS).takeIf { index == 0 })
                }
                Text("Phim A–Z", Modifier.padding(start = tvPageStartPadding, top = 34.dp), color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                // Rebuilt only when openCatalog changes; it receives the token list, the catalog
                // action, the coroutine scope and the bottom spacer's requester.
                val footerContent = remember(openCatalog) { FooterItemContent(FooterTokens, openCatalog, scope, azBottomRequester) }
                LazyRow(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    contentPadding = PaddingValues(horizontal = tvPageStartPadding, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are addressed by index into FooterTokens. Keys and content types are
                    // computed from the same list, and FooterItemContentTypeNone returns null for
                    // every token.
                    items(FooterTokens.size, FooterItemKey(IdentityString, FooterTokens), FooterItemContentType(FooterItemContentTypeNone, FooterTokens)) { index ->
                        footerContent(this, index)
                    }
                }
                // The 48 dp spacer carries the bring-into-view requester, so bringing it into view
                // shows the footer row with space below it.
                Spacer(Modifier.fillMaxWidth().height(48.dp).bringIntoViewRequester(azBottomRequester))
            }
        }
    }
    // The hero's play button takes the first focus once there is a hero to show.
    LaunchedEffect(state.hero.isNotEmpty()) {
        // Keyed on whether a hero exists, so focus is requested when the hero first appears and
        // not each time the list contents change. runCatching absorbs the exception a requester
        // throws when it is not yet attached.
        if (state.hero.isNotEmpty()) runCatching { heroPlayFocus.requestFocus() }
    }
    // Drawn on every composition with the nullable preview; its dismiss callback sets preview back
    // to null.
    MoviePreviewDialog(preview, { preview = null }, openMovie, playMovie, favorites, toggleFavorite)
}

/**
 * Home, Search, Filter, My List, Account and Settings at the top of the page; D-pad down goes to
 * the hero's play button through [onDown], else focus search picks the target.
 */
@Composable
private fun HomeTopNavigation(
    openSearch: () -> Unit,
    openFilter: () -> Unit,
    openMyList: () -> Unit,
    openAccount: () -> Unit,
    openSettings: () -> Unit,
    onFocused: () -> Unit,
    onDown: (() -> Unit)?,
) {
    // onFocusChanged on the row fires when focus enters any of its buttons. onPreviewKeyEvent sees
    // D-pad keys before the focused button does.
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(SiteBackground, Color.Transparent)))
            .padding(start = tvPageStartPadding, top = 18.dp, end = 40.dp, bottom = 18.dp)
            .onFocusChanged { if (it.hasFocus) onFocused() }
            .onPreviewKeyEvent { event ->
                if (onDown != null && event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown) {
                    // Returning true consumes only the key-down of the down arrow; the matching
                    // key-up and every other key go on to normal handling.
                    onDown(); true
                } else false
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SolneRoLogo(Modifier.width(110.dp).height(36.dp))
        Spacer(Modifier.width(16.dp))
        // The list order is the left-to-right order of the buttons and so of D-pad left/right
        // focus; the home entry's action is TopNavigationNoOp.
        listOf(
            "Trang chủ" to TopNavigationNoOp,
            "Tìm kiếm" to openSearch,
            "Lọc phim" to openFilter,
            "Danh sách của tôi" to openMyList,
            "Tài khoản" to openAccount,
            "Cài đặt" to openSettings,
        ).forEach { (label, onClick) ->
            Button(
                onClick = onClick,
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(6.dp)),
                colors = ButtonDefaults.colors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black,
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) { Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
    }
}

/** One hot movie at a time over its backdrop; the next one follows every 8 s. */
@Composable
private fun HomeHero(
    movies: List<Movie>,
    favorites: List<Movie>,
    playFocus: FocusRequester,
    downFocus: FocusRequester?,
    onFocused: () -> Unit,
    selectMovie: (Movie) -> Unit,
    openMovie: (Movie) -> Unit,
    toggleFavorite: (Movie) -> Unit,
) {
    // Reset to 0 whenever a new movie list arrives, so a shorter list never leaves the index out
    // of range.
    var heroIndex by remember(movies) { mutableIntStateOf(0) }
    // Restarts after every index change, giving an 8-second wait per movie; with three movies the
    // index runs 0, 1, 2, 0. With one movie or none, nothing rotates.
    LaunchedEffect(heroIndex, movies) {
        if (movies.size > 1) {
            delay(8_000)
            heroIndex = (heroIndex + 1) % movies.size
        }
    }
    // getOrNull covers the empty list, which leaves the box blank at its full 430 dp height, so
    // the rails below keep their place.
    val movie = movies.getOrNull(heroIndex)
    Box(Modifier.fillMaxWidth().height(430.dp)) {
        if (movie == null) return@Box
        TvMovieImage(movie, TvMovieImageKind.BACKDROP, movie.name, Modifier.fillMaxSize())
        // The horizontal gradient darkens the left side behind the text; the vertical one fades
        // the bottom into the page background where the first rail begins.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(SiteBackground, SiteBackground.copy(alpha = .6f), Color.Transparent))))
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, SiteBackground))))
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(.55f).padding(start = tvPageStartPadding, bottom = 24.dp)) {
            Text(movie.name, color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            movie.originName?.let { Text(it, color = Color.White.copy(alpha = .7f), fontSize = 17.sp, maxLines = 1) }
            // Only the fields that are present get joined. For example, year 2023 and quality HD,
            // with no language and no episode, give "2023 • HD".
            Text(
                listOfNotNull(movie.year?.toString(), movie.quality, movie.lang, movie.episodeCurrent).joinToString(" • "),
                Modifier.padding(top = 8.dp), color = Color.White.copy(alpha = .75f), fontSize = 14.sp,
            )
            movie.content?.let { Text(it, Modifier.padding(top = 10.dp), color = Color.White.copy(alpha = .8f), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            // Matched by slug, so a favourite counts even when the list holds a different Movie
            // instance.
            val favorite = favorites.any { it.slug == movie.slug }
            // Routes D-pad down from the button row to downFocus when there is one, and keeps the
            // page scrolled to the top while any hero button has focus.
            Row(
                Modifier.padding(top = 18.dp)
                    .focusProperties { if (downFocus != null) down = downFocus }
                    .onFocusChanged { if (it.hasFocus) onFocused() },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The first button opens the preview through selectMovie and carries playFocus; it
                // is drawn white so it stands out even before focus. The third label shows a check
                // when the movie is already a favourite.
                listOf(
                    "Xem phim" to { selectMovie(movie) },
                    "Chi tiết" to { openMovie(movie) },
                    (if (favorite) "✓ Danh sách" else "+ Danh sách") to { toggleFavorite(movie) },
                ).forEachIndexed { index, (label, onClick) ->
                    Button(
                        onClick = onClick,
                        modifier = if (index == 0) Modifier.focusRequester(playFocus) else Modifier,
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(6.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = if (index == 0) Color.White else Color.White.copy(alpha = .14f),
                            contentColor = if (index == 0) Color.Black else Color.White,
                            focusedContainerColor = NetflixRed,
                            focusedContentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(horizontal = 26.dp, vertical = 11.dp),
                    ) { Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/** A titled row of cards; only the rail that comes first takes [firstItemFocus]. */
@Composable
private fun MovieRail(
    title: String,
    movies: List<Movie>,
    sliderUi: String,
    selectMovie: (Movie) -> Unit,
    continueWatchingBySlug: Map<String, ContinueWatchingEntry>,
    firstItemFocus: FocusRequester?,
    state: LazyListState? = null,
    onCardFocusChange: (Boolean) -> Unit = MovieRailNoOpCallback,
) {
    // Built anew on each recomposition of the rail, with the current movies, callbacks and
    // first-card requester.
    val itemContent = MovieRailItem(movies, selectMovie, sliderUi, firstItemFocus, onCardFocusChange, continueWatchingBySlug)
    Text(title, Modifier.padding(start = tvPageStartPadding, top = 26.dp), color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
    // A rail without a hoisted state remembers its own; only the first rail's state is shared, so
    // HomeScreen can read its scroll position.
    LazyRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        state = state ?: rememberLazyListState(),
        contentPadding = PaddingValues(horizontal = tvPageStartPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The count is the list size, so an empty list draws only the title; keys and content
        // types are derived per movie from the same list.
        items(movies.size, MovieRailItemKey(MovieRailKey, movies), MovieRailItemContentType(movies), itemContent)
    }
}

/**
 * A poster card ("grid"), a wide backdrop card ("backdropPoster", and any card with a
 * continue-watching entry, which adds its progress) or a poster behind its rank ("rankedSkew").
 */
@Composable
fun MovieCard(
    movie: Movie,
    onSelect: (Movie) -> Unit,
    sliderUi: String,
    index: Int,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit = MovieCardNoOpCallback,
    continueEntry: ContinueWatchingEntry? = null,
) {
    var focused by remember { mutableStateOf(false) }
    // Kept as a State object and handed to MovieCardScaleLayer, so the composable itself does not
    // read the animated value while the image zooms between 1 and 1.07.
    val imageScale = animateFloatAsState(if (focused) 1.07f else 1f, label = "movie-card-image-focus")
    // Any card with a continue-watching entry switches to the wide backdrop layout, whatever the
    // rail's sliderUi says.
    val backdrop = sliderUi == "backdropPoster" || continueEntry != null
    val shape = RoundedCornerShape(8.dp)
    Row(verticalAlignment = Alignment.Bottom) {
        // Ranked cards show a one-based rank before the poster, so index 0 shows 1.
        if (sliderUi == "rankedSkew") {
            Text("${index + 1}", color = Color.White.copy(alpha = .85f), fontSize = 96.sp, fontWeight = FontWeight.Black)
        }
        // Width and aspect ratio follow the layout: 300 dp at 16:9 is about 169 dp tall, and 160
        // dp at 2:3 is 240 dp tall. All scale factors are 1, so the surface never grows on focus;
        // only the image zooms.
        Surface(
            onClick = MovieSelectAction(onSelect, movie),
            modifier = modifier.width(if (backdrop) 300.dp else 160.dp)
                .aspectRatio(if (backdrop) 16f / 9f else 2f / 3f)
                .onFocusChanged {
                    // The local flag drives the border and the image zoom; the caller gets the
                    // same value through onFocusChange.
                    focused = it.isFocused
                    onFocusChange(it.isFocused)
                }
                .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape),
            shape = ClickableSurfaceDefaults.shape(shape),
            colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF181818), focusedContainerColor = Color(0xFF232323)),
            scale = ClickableSurfaceDefaults.scale(1f, 1f, 1f, 1f, 1f),
        ) {
            // Clipping to the card shape keeps the zoomed image inside the rounded corners.
            Box(Modifier.fillMaxSize().clip(shape)) {
                TvMovieImage(
                    movie,
                    if (backdrop) TvMovieImageKind.BACKDROP else TvMovieImageKind.POSTER,
                    movie.name,
                    Modifier.fillMaxSize().graphicsLayer(MovieCardScaleLayer(imageScale)),
                )
                // The dark bottom gradient sits under the title and subtitle so the text stays
                // readable on bright images.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = .92f)))))
                Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                    Text(movie.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A non-blank episode name from the continue-watching entry wins; otherwise
                    // the year, quality and current episode are joined.
                    Text(
                        continueEntry?.episodeName?.takeIf(String::isNotBlank)
                            ?: listOfNotNull(movie.year?.toString(), movie.quality, movie.episodeCurrent).joinToString(" • "),
                        color = Color.White.copy(alpha = .6f), fontSize = 10.sp, maxLines = 1,
                    )
                    continueEntry?.let { entry ->
                        Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = .25f))) {
                            // progress is used directly as a width fraction of the track, so 0.25
                            // fills a quarter of it.
                            Box(Modifier.fillMaxWidth(entry.progress).fillMaxHeight().background(NetflixRed))
                        }
                    }
                }
            }
        }
    }
}

/** Loading text, or the error with its retry button. */
@Composable
private fun HomeMessage(loading: Boolean, error: String?, onRetry: () -> Unit) {
    // Remembered, so the retry button keeps one requester across recompositions.
    val retryFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Loading takes priority over an error; when not loading, the retry button shows even
        // without error text.
        when {
            loading -> Text("Đang tải phim…", color = Color.White.copy(alpha = .7f), fontSize = 18.sp)
            else -> {
                error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 17.sp) }
                Button(onClick = onRetry, modifier = Modifier.padding(top = 18.dp).focusRequester(retryFocus)) { Text("Thử lại") }
                // Runs when the error branch enters composition and moves focus to retry;
                // runCatching absorbs a request made before the button is attached.
                LaunchedEffect(Unit) { runCatching { retryFocus.requestFocus() } }
            }
        }
    }
}
