/*
 * Compose TV screen that filters the movie list. Categories and countries come from
 * phim/filters/options; the left panel edits a draft selection that only the apply button turns
 * into the applied one. The applied selection is fetched page by page from phim into a
 * three-column grid, and reaching the footer at the end of the grid loads the next page. Picking a
 * card opens MoviePreviewDialog over the screen, as on the catalog screen.
 */
package me.solnero.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.util.Calendar
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import me.solnero.tv.data.Movie
import me.solnero.tv.data.MovieFilterOptions
import me.solnero.tv.data.MovieListPagination
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.SolneRoApi

/** A page is three rows of the grid. */
private const val FILTER_PAGE_SIZE = 9

/** The movie kinds the phim endpoint takes as movieKind, with their labels. */
private val FilterMovieKinds = listOf("series" to "Phim bộ", "single" to "Phim lẻ", "hoathinh" to "Hoạt hình", "tvshows" to "TV Shows")

/**
 * The phim query for one page of a selection, newest first by the sort's field; sets are sent
 * sorted and comma-joined, and empty choices are left out.
 */
internal fun MovieFilterSelection.toQuery(page: Int): Map<String, String> = linkedMapOf(
    "limit" to FILTER_PAGE_SIZE.toString(), "page" to page.toString(), "sortField" to sort.field, "sortType" to "desc"
).apply {
    // Sorting makes the query independent of the order in which chips were toggled; for example,
    // categories {b, a} become "a,b".
    if (categories.isNotEmpty()) put("category", categories.sorted().joinToString(","))
    if (countries.isNotEmpty()) put("country", countries.sorted().joinToString(","))
    // A blank value means all, so the parameter is left out rather than sent empty.
    if (movieKind.isNotBlank()) put("movieKind", movieKind)
    if (year.isNotBlank()) put("year", year)
}

/**
 * Returns a new set, with the value removed if present and added otherwise; the receiver is not
 * changed.
 */
private fun Set<String>.toggle(value: String) = if (value in this) this - value else this + value

/**
 * Draft and applied selections survive recreation; a new applied selection starts again at page 1.
 */
@Composable
fun MovieFilterScreen(
    onBack: () -> Unit,
    onOpenMovie: (Movie) -> Unit,
    onPlay: (PlaybackRequest) -> Unit,
    favorites: List<Movie>,
    onToggleFavorite: (Movie) -> Unit
) {
    // Back goes to onBack while this screen is composed.
    BackHandler(onBack = onBack)
    // One client per screen entry, shared by the options fetch and the results fetch.
    val api = remember { SolneRoApi.create() }
    // The draft changes with every chip; the applied selection, declared next, changes only
    // through apply.
    var draft by rememberDraftMovieFilter()
    var applied by rememberAppliedMovieFilter()
    var options by remember { mutableStateOf<MovieFilterOptions?>(null) }
    var optionsError by remember { mutableStateOf<String?>(null) }
    // The results of all loaded pages, in load order.
    var movies by remember { mutableStateOf<List<Movie>>(emptyList()) }
    // Default values until the first page arrives; hasNextPage compares its current and total
    // pages.
    var pagination by remember { mutableStateOf(MovieListPagination()) }
    // The page to show; keyed on the applied selection, so applying goes back to page 1.
    var page by remember(applied) { mutableIntStateOf(1) }
    // Bumped by the footer's retry chip; as an effect key, it reruns the fetch for the same page.
    var retry by remember { mutableIntStateOf(0) }
    // Starts true, so the first frame shows loading rather than the empty-results message.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    var loadMoreError by remember { mutableStateOf<String?>(null) }
    // Set on apply and cleared once the first result card has taken focus.
    var focusResults by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<Movie?>(null) }
    // Computed once, from the current calendar year down to 2000 and newest first, so a screen
    // kept open into a new year keeps its old list.
    val years = remember { (Calendar.getInstance().get(Calendar.YEAR) downTo 2000).map(Int::toString) }
    val controlsScroll = rememberScrollState()
    val gridState = rememberLazyGridState()
    val filterReturnFocus = remember { FocusRequester() }
    val firstResultFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Focus moves to the apply chip before the options request, so the controls can be used
        // while options load.
        filterReturnFocus.requestFocus()
        // On failure, options stay null and the message replaces the category and country
        // sections; nothing requests the options again.
        runCatching { api.filterOptions() }.onSuccess { options = it }
            .onFailure { optionsError = it.message ?: "Không tải được bộ lọc" }
    }
    // Page 1 replaces the list, later pages append to it; a new selection or page cancels the
    // running fetch.
    LaunchedEffect(applied, page, retry) {
        // Page 1 shows the full-screen loading state and clears the previous error; later pages
        // only mark the footer as loading.
        if (page == 1) { loading = true; error = null; loadingMore = false } else loadingMore = true
        loadMoreError = null
        // A null data payload counts as an empty page.
        runCatching { api.filteredMovies(applied.toQuery(page)).data }
            .onSuccess { data ->
                val items = data?.items.orEmpty()
                // For example, 9 movies loaded plus a second page of 9 gives 18; page 1 replaces
                // everything shown before.
                movies = if (page == 1) items else movies + items
                // Without pagination in the response, the fallback sets current and total pages to
                // this page, which makes hasNextPage false and stops further loading.
                pagination = data?.pagination ?: MovieListPagination(movies.size, FILTER_PAGE_SIZE, page, page)
                // Only page 1 sends the grid back to its first item; appended pages keep the
                // scroll position.
                if (page == 1) gridState.requestScrollToItem(0)
            }
            .onFailure {
                // Cancellation from a changed key is rethrown, so the cancelled fetch neither
                // records an error nor reaches the flag reset below.
                if (it is CancellationException) throw it
                val message = it.message ?: "Không tải được danh sách phim"
                // A page 1 failure replaces the grid with the error; a later failure keeps the
                // loaded movies and shows the error in the footer.
                if (page == 1) error = message else loadMoreError = message
            }
        // Reached after a success or a non-cancellation failure, ending both loading states.
        loading = false; loadingMore = false
    }
    // For example, page 2 of 5 allows another page, while the fallback pagination above always
    // gives false.
    val hasNextPage = pagination.currentPage < pagination.totalPages
    // The footer is the grid's last item: once it is laid out, the end has been reached.
    val reachedEnd by remember { derivedStateOf { gridState.layoutInfo.run { totalItemsCount > 0 && visibleItemsInfo.lastOrNull()?.index == totalItemsCount - 1 } } }
    // Also keyed on the movie count, so reaching the end again after a page is appended can
    // trigger the next page.
    LaunchedEffect(reachedEnd, movies.size, hasNextPage) {
        // Every guard must hold. page equal to the server's current page means the last request
        // has landed, so one page is requested at a time; for example, page 2 of 5 loaded with the
        // footer visible sets page to 3.
        if (reachedEnd && hasNextPage && !loading && !loadingMore && loadMoreError == null && page == pagination.currentPage) page++
    }
    // An unchanged draft does not refetch. A changed one sets loading at once, so the grid hides
    // before the effect runs, and asks for focus on the first result. The trailing Unit keeps the
    // lambda from returning the launched Job.
    val apply = {
        if (applied != draft) { applied = draft; loading = true; focusResults = true }
        scope.launch { controlsScroll.scrollToStart() }
        Unit
    }
    Column(Modifier.fillMaxSize().background(SiteBackground)) {
        CatalogHeader("Lọc phim", onBack, filterReturnFocus)
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // A fixed 420 dp column that scrolls on its own; the results take the remaining width.
            Column(
                Modifier.width(420.dp).fillMaxHeight().verticalScroll(controlsScroll)
                    .padding(start = tvPageStartPadding, end = 18.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Always drawn as selected, so the apply chip stands out; it carries the
                    // requester that takes initial focus.
                    FilterOptionChip("Áp dụng", true, Modifier.focusRequester(filterReturnFocus), apply)
                    // The controls scroll as one focus group, so right from their top row leads to the results.
                    val showsResults = !loading && error == null && movies.isNotEmpty()
                    // Reset clears only the draft; the results keep the applied selection until
                    // apply is pressed.
                    FilterOptionChip("Đặt lại", false, Modifier.focusProperties { if (showsResults) right = firstResultFocus }) { draft = MovieFilterSelection() }
                }
                // Exactly one sort is marked; choosing another replaces it in the draft.
                FilterSection("Sắp xếp") { MovieFilterSort.entries.forEach { sort -> FilterOptionChip(sort.label, draft.sort == sort) { draft = draft.copy(sort = sort) } } }
                // Copied to a local val so the smart cast to non-null works on the delegated
                // state.
                val loadedOptions = options
                when {
                    loadedOptions != null -> {
                        // Categories and countries allow several choices; each chip toggles its
                        // slug in the draft set.
                        FilterSection("Thể loại") { loadedOptions.categories.forEach { item -> FilterOptionChip(item.name, item.slug in draft.categories) { draft = draft.copy(categories = draft.categories.toggle(item.slug)) } } }
                        FilterSection("Quốc gia") { loadedOptions.countries.forEach { item -> FilterOptionChip(item.name, item.slug in draft.countries) { draft = draft.copy(countries = draft.countries.toggle(item.slug)) } } }
                    }
                    optionsError != null -> Text(optionsError.orEmpty(), color = Color(0xFFFF8A80), fontSize = 15.sp)
                    else -> Text("Đang tải bộ lọc…", color = Color.White.copy(alpha = .7f), fontSize = 15.sp)
                }
                FilterSection("Loại phim") {
                    // An empty movieKind marks the all chip and is left out of the query; the
                    // other chips select a single kind.
                    FilterOptionChip("Tất cả", draft.movieKind.isBlank()) { draft = draft.copy(movieKind = "") }
                    FilterMovieKinds.forEach { (kind, label) -> FilterOptionChip(label, draft.movieKind == kind) { draft = draft.copy(movieKind = kind) } }
                }
                FilterSection("Năm") {
                    FilterOptionChip("Tất cả", draft.year.isBlank()) { draft = draft.copy(year = "") }
                    // Years are single-choice like movie kinds, with an empty year standing for
                    // all.
                    years.forEach { year -> FilterOptionChip(year, draft.year == year) { draft = draft.copy(year = year) } }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                // Order matters: loading comes before an error, and an error comes before the
                // empty-results message.
                when {
                    loading -> Text("Đang tải phim…", color = Color.White.copy(alpha = .7f), fontSize = 18.sp)
                    error != null -> Text(error.orEmpty(), color = Color(0xFFFF8A80), fontSize = 17.sp)
                    movies.isEmpty() -> Text("Chưa tìm thấy phim phù hợp.", color = Color.White.copy(alpha = .55f), fontSize = 17.sp)
                    else -> {
                        LazyVerticalGrid(
                            GridCells.Fixed(3),
                            Modifier.fillMaxSize(),
                            state = gridState,
                            contentPadding = PaddingValues(start = 8.dp, top = 4.dp, end = 64.dp, bottom = 64.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Keys and content types come from helpers over the same movies list,
                            // which the LaunchedEffect inside uses to focus card 0 once.
                            items(movies.size, key = filterResultKey.filterResultsItemKey(movies), contentType = filterResultsContentType(movies)) { index ->
                                FilterResultItem(movies, filterReturnFocus, firstResultFocus, { preview = it }, index)
                                // After applying, focus moves to the first result as soon as its card is in.
                                if (index == 0 && focusResults) LaunchedEffect(Unit) { firstResultFocus.requestFocus(); focusResults = false }
                            }
                            // The footer spans the full row and is always the last item, which is
                            // what reachedEnd checks for.
                            item(key = "filter-results-footer", span = filterResultSpan) {
                                // Retry bumps the counter, rerunning the fetch for the current
                                // page without changing it.
                                FilterResultsFooter(movies, pagination, loadingMore, loadMoreError, hasNextPage) { retry++ }
                            }
                        }
                    }
                }
            }
        }
    }
    // The preview dialog is drawn over the whole screen; dismissing it clears preview.
    MoviePreviewDialog(preview, { preview = null }, onOpenMovie, onPlay, favorites, onToggleFavorite)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterSection(title: String, chips: @Composable () -> Unit) {
    // The chips wrap onto as many lines as the 420 dp column needs.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { chips() }
    }
}

/**
 * A selected chip is red; the focused one gets a white border, as catalog cards do.
 */
@Composable
private fun FilterOptionChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(50)
    // The focus border is drawn by hand on the modifier; a selected chip turns a brighter red when
    // focused.
    Surface(
        onClick,
        modifier.onFocusChanged { focused = it.isFocused }.border(if (focused) 2.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape),
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) NetflixRed else Color.White.copy(alpha = .1f),
            focusedContainerColor = if (selected) Color(0xFFF6121D) else Color.White.copy(alpha = .28f)
        )
    ) {
        Text(label, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * The end of an endless movie list: loading text while the next page loads, the error with a
 * retry chip when it failed, else how many movies of the total are shown.
 */
@Composable
internal fun InfiniteMovieListFooter(
    loadedCount: Int,
    totalItems: Int,
    isLoadingMore: Boolean,
    loadMoreError: String?,
    hasNextPage: Boolean,
    onRetryLoadMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Order matters: loading text comes before an error, and both come before the count; with
        // no next page, the count is shown as complete.
        when {
            isLoadingMore -> Text("Đang tải thêm phim…", color = Color.White.copy(alpha = .7f), fontSize = 16.sp)
            loadMoreError != null -> {
                Text(loadMoreError, color = Color(0xFFFF8A80), fontSize = 16.sp); Spacer(Modifier.width(16.dp))
                FilterOptionChip("Thử lại", true, onClick = onRetryLoadMore)
            }
            // For example, 18 loaded out of a total of 40 shows both numbers.
            hasNextPage -> Text("Đã tải $loadedCount / $totalItems phim", color = Color.White.copy(alpha = .55f), fontSize = 15.sp)
            else -> Text("Đã hiển thị tất cả $loadedCount phim", color = Color.White.copy(alpha = .55f), fontSize = 15.sp)
        }
    }
}
