/*
 * Compose TV screens that show movies as a six-column poster grid. The catalog screen shows seed
 * movies at once and, when given a query, fetches one list that replaces them. The search screen
 * fetches again, after a short pause, whenever the typed keyword changes. Both screens pass a
 * movie list, a loading flag and an error to MovieGrid, which shows a loading, error, empty or
 * grid state. Picking a card stores it as the preview, which opens MoviePreviewDialog over the
 * screen; favorite status comes from matching slugs against the passed favorites.
 */
package me.solnero.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.SolneRoWebsiteApi
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest

/**
 * One background for both screens and the header, so the header row runs straight into the grid
 * below it.
 */
private val CatalogInk = SiteBackground

/**
 * Movies appear at once from seedMovies; a non-null query starts one fetch whose result replaces
 * them.
 */
@Composable
fun CatalogScreen(
    title: String,
    query: Map<String, String>?,
    seedMovies: List<Movie> = emptyList(),
    onBack: () -> Unit,
    openMovie: (Movie) -> Unit,
    playMovie: (PlaybackRequest) -> Unit,
    favorites: List<Movie>,
    toggleFavorite: (Movie) -> Unit
) {
    BackHandler(onBack = onBack)
    // Keyed on title and seedMovies, so a new title or seed list resets the grid to the new seeds.
    var movies by remember(title, seedMovies) { mutableStateOf(seedMovies) }
    // Starts true only when a fetch will run, so a seed-only screen (query null) never shows the
    // loading text.
    var loading by remember(title) { mutableStateOf(query != null) }
    var error by remember(title) { mutableStateOf<String?>(null) }
    // Not keyed, so the open preview stays open when the title changes.
    var preview by remember { mutableStateOf<Movie?>(null) }
    val api = remember { SolneRoApi.create() }
    val website = remember { SolneRoWebsiteApi.create() }
    // A new title gets a new requester, tying header-to-grid focus to the current list.
    val firstCardFocus = remember(title) { FocusRequester() }
    // A change of title or query cancels the running fetch and starts a new one.
    LaunchedEffect(title, query) {
        if (query == null) return@LaunchedEffect
        loading = true
        // A new query for the same title starts without the last fetch's error.
        error = null
        // Defaults go in first and putAll lets the caller's entries win, e.g. query {"page" to
        // "3"} yields page 3 with limit 60 and newest-modified-first sorting.
        val params = linkedMapOf("limit" to "60", "page" to "1", "sortField" to "modified.time", "sortType" to "desc").apply { putAll(query) }
        // A null data or items gives an empty list, which MovieGrid shows as the empty message,
        // not as an error.
        runCatching {
            // A–Z listings are served by the website API, everything else by the backend filter endpoint
            (if (params.containsKey("startsWith")) website.azMovies(params) else api.filteredMovies(params)).data?.items.orEmpty()
        }.onSuccess { movies = it }
            .onFailure {
                // A fetch cancelled by a newer title or query is no error: the newer fetch owns the
                // grid. A socket timeout gets its own retry hint; other failures show the exception
                // message or a generic fallback.
                if (it is CancellationException) throw it
                error =
                    if (it is SocketTimeoutException)
                        "Danh sách A–Z phản hồi chậm. Hãy quay lại và thử lại."
                    else it.message ?: "Không tải được danh sách phim"
            }
        // Cleared after both success and failure, so the grid leaves the loading state either way
        // (a cancelled fetch leaves it to the newer one).
        loading = false
    }
    CatalogLayout(title, movies, loading, error, onBack, firstCardFocus, { preview = it })
    // Composed after the layout so the dialog draws above the grid.
    MoviePreviewDialog(preview, { preview = null }, openMovie, playMovie, favorites, toggleFavorite)
}

/**
 * The search runs on the trimmed keyword once it reaches two characters and the user has stopped
 * typing briefly.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    openMovie: (Movie) -> Unit,
    playMovie: (PlaybackRequest) -> Unit,
    favorites: List<Movie>,
    toggleFavorite: (Movie) -> Unit
) {
    BackHandler(onBack = onBack)
    var keyword by remember { mutableStateOf("") }
    var movies by remember { mutableStateOf<List<Movie>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<Movie?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Runs once when the screen enters: after 180 ms it focuses the field and asks for the soft
    // keyboard.
    LaunchedEffect(Unit) {
        delay(180)
        focusRequester.requestFocus()
        keyboardController?.show()
    }
    // Each keystroke restarts this effect and cancels the pending delay or request, so typing
    // "abc" quickly sends only "abc", 350 ms after the last key.
    LaunchedEffect(keyword) {
        val query = keyword.trim()
        if (query.length < 2) { movies = emptyList(); loading = false; return@LaunchedEffect }
        loading = true; error = null; delay(350)
        runCatching {
            // No page is set, unlike the catalog fetch, and a new client is built on each search.
            SolneRoApi.create().filteredMovies(mapOf("keyword" to query, "limit" to "60", "sortField" to "modified.time", "sortType" to "desc")).data?.items.orEmpty()
        }.onSuccess { movies = it }.onFailure { error = it.message ?: "Không tìm kiếm được phim" }
        loading = false
    }
    Column(Modifier.fillMaxSize().background(CatalogInk)) {
        CatalogHeader("Tìm kiếm", onBack)
        Row(Modifier.fillMaxWidth().padding(start = tvPageStartPadding, top = 22.dp, end = 64.dp, bottom = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Search, contentDescription = null, tint = Color.White.copy(alpha = .65f), modifier = Modifier.size(30.dp)); Spacer(Modifier.width(14.dp))
            // Input is cut to 80 characters; the Search key only hides the keyboard, because the
            // keyword change already drives the search.
            BasicTextField(
                value = keyword,
                onValueChange = { keyword = it.take(80) },
                modifier = Modifier.weight(1f).focusRequester(focusRequester).background(Color.White.copy(alpha = .12f), RoundedCornerShape(8.dp)).border(2.dp, Color.White.copy(alpha = .55f), RoundedCornerShape(8.dp)).padding(horizontal = 20.dp, vertical = 15.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                singleLine = true,
                decorationBox = { inner -> Box { if (keyword.isBlank()) Text("Tên phim, diễn viên hoặc từ khóa…", color = Color.White.copy(alpha = .4f), fontSize = 20.sp); inner() } }
            )
        }
        when {
            keyword.trim().length < 2 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Nhập ít nhất 2 ký tự để tìm phim", color = Color.White.copy(alpha = .55f), fontSize = 17.sp) }
            else -> MovieGrid(movies, loading, error, Modifier.weight(1f), selectMovie = { preview = it })
        }
    }
    MoviePreviewDialog(preview, { preview = null }, openMovie, playMovie, favorites, toggleFavorite)
}

/**
 * The same requester goes to the header's back button and to the first grid card, linking them for
 * D-pad down.
 */
@Composable
private fun CatalogLayout(
    title: String,
    movies: List<Movie>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    firstCardFocus: FocusRequester?,
    selectMovie: (Movie) -> Unit
) {
    Column(Modifier.fillMaxSize().background(CatalogInk)) {
        // Down from the back button goes to the first card only while the grid shows one.
        CatalogHeader(title, onBack, firstCardFocus?.takeIf { !loading && error == null && movies.isNotEmpty() })
        MovieGrid(movies, loading, error, Modifier.weight(1f), firstCardFocus, selectMovie = selectMovie)
    }
}

/**
 * With downFocus null, as on the search screen, pressing down from the back button follows default
 * focus search.
 */
@Composable
internal fun CatalogHeader(title: String, onBack: () -> Unit, downFocus: FocusRequester? = null) {
    Row(
        Modifier.fillMaxWidth().height(92.dp).background(CatalogInk)
            .padding(start = tvPageStartPadding, top = 0.dp, end = 54.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Pressing down on the back button moves focus straight to the first card when a target is
        // given.
        IconButton(onClick = onBack, modifier = Modifier.focusProperties { if (downFocus != null) down = downFocus }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Quay lại", tint = Color.White, modifier = Modifier.size(32.dp)) }
        Spacer(Modifier.width(24.dp)); Text(title, color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.Black); Spacer(Modifier.weight(1f))
        // The brand mark is two Text calls so each word can take its own color.
        Text("ĐẢO ", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black); Text("PHIM", color = NetflixRed, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * The states are checked in order, loading, then error, then empty, so a set error stays hidden
 * while loading is true.
 */
@Composable
private fun MovieGrid(
    movies: List<Movie>,
    loading: Boolean,
    error: String?,
    modifier: Modifier = Modifier,
    firstItemFocus: FocusRequester? = null,
    selectMovie: (Movie) -> Unit
) {
    when {
        loading -> Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text("Đang tải phim…", color = Color.White.copy(alpha = .7f), fontSize = 18.sp) }
        error != null -> Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text(error, color = Color(0xFFFF8A80), fontSize = 17.sp) }
        movies.isEmpty() -> Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text("Chưa tìm thấy phim phù hợp.", color = Color.White.copy(alpha = .55f), fontSize = 17.sp) }
        else -> LazyVerticalGrid(
            GridCells.Fixed(6),
            modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = tvPageStartPadding, top = 18.dp, end = 64.dp, bottom = 64.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The index joins the slug in the key because lazy grid keys must be unique and a list
            // can repeat a slug, e.g. "abc-0" and "abc-7".
            itemsIndexed(movies, key = { index, movie -> "${movie.slug}-$index" }) { index, movie ->
                // The first card is the target of the header's down focus
                CatalogMovieCard(movie, Modifier.fillMaxWidth().then(if (index == 0 && firstItemFocus != null) Modifier.focusRequester(firstItemFocus) else Modifier)) { selectMovie(movie) }
            }
        }
    }
}

/**
 * Focus is tracked locally to drive the image zoom and the white border.
 */
@Composable
internal fun CatalogMovieCard(movie: Movie, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val imageScale by animateFloatAsState(if (focused) 1.07f else 1f, label = "catalog-card-image-focus")
    val shape = RoundedCornerShape(8.dp)
    // Unfocused cards get a 0 dp transparent border, so the border is only drawn while the card is
    // focused.
    Surface(onClick, modifier.aspectRatio(2f / 3f).onFocusChanged { focused = it.isFocused }.border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape), shape = ClickableSurfaceDefaults.shape(shape), colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF181818), focusedContainerColor = Color(0xFF232323)), scale = ClickableSurfaceDefaults.scale(1f, 1f, 1f, 1f, 1f)) {
        Box(Modifier.fillMaxSize().clip(shape)) {
            // Uses the poster and falls back to the thumbnail when posterUrl is null.
            AsyncImage(movie.posterUrl ?: movie.thumbUrl, movie.name, Modifier.fillMaxSize().graphicsLayer { scaleX = imageScale; scaleY = imageScale }, contentScale = ContentScale.Crop)
            // The gradient darkens only the lower part so the white title text stays readable over
            // any poster.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, Color.Black.copy(alpha = .92f)))))
            Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
                Text(movie.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Null parts are dropped before joining, e.g. year 2023 with quality "HD" gives
                // "2023 • HD", and both null gives an empty line.
                Text(listOfNotNull(movie.year?.toString(), movie.quality).joinToString(" • "), color = Color.White.copy(alpha = .6f), fontSize = 10.sp)
            }
        }
    }
}
