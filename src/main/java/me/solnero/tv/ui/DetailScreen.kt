/*
 * The movie detail screen: backdrop, title, facts, taxonomy labels that open a catalog, the
 * favorite button, the servers as chips, the selected server's episodes in batches of ten, and
 * recommended movies from the movie's first category. A route that holds only a list summary gets
 * the full record from phim/{slug}. The route's initial server and episode (index, name, slug) pick
 * the selection again once the servers are known, and focus starts on that episode when one was
 * asked for.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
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
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import me.solnero.tv.data.Episode
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.playbackRequest

/**
 * Most state is keyed on movie, so opening another movie resets the fetched record, loading flag,
 * error and recommendations. Server and episode state are keyed on the servers list, so they are
 * picked again when the full record replaces a summary. Selection flows one way: server index,
 * then that server's episodes, the playable subset, the batches, the active batch's indices and
 * the episode to focus. Each lazy row gets item-content objects built from these values, so a
 * change upstream recomposes every row below it.
 */
@Composable
fun DetailScreen(
    movie: Movie,
    initialServerIndex: Int,
    initialEpisodeIndex: Int,
    initialServerName: String,
    initialEpisodeSlug: String,
    initialEpisodeName: String,
    onBack: () -> Unit,
    onPlay: (PlaybackRequest) -> Unit,
    onOpenMovie: (Movie) -> Unit,
    onOpenCatalog: (String, Map<String, String>) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: (Movie) -> Unit,
) {
    BackHandler(onBack = onBack)
    // Remembered without keys, so one client serves this screen for as long as it stays in
    // composition, across movie changes.
    val api = remember { SolneRoApi.create() }
    // A summary from a list has no servers; the full record replaces it once phim/{slug} answers.
    val shownMovie = remember(movie) { mutableStateOf(movie) }
    // Loading starts true only for a movie without servers; a movie that already has servers skips
    // the fetch entirely and never shows the loading text.
    var loading by remember(movie) { mutableStateOf(movie.servers.isEmpty()) }
    var error by remember(movie) { mutableStateOf<String?>(null) }
    // Runs once per movie, and the early return makes a full record a no-op.
    LaunchedEffect(movie) {
        if (!loading) return@LaunchedEffect
        runCatching { api.detail(movie.slug) }
            .onSuccess { shownMovie.value = it }
            .onFailure { error = it.message ?: "Không tải được thông tin phim" }
        // Set on success and failure alike, so the loading text always ends; this change also
        // re-runs the focus effect keyed on loading.
        loading = false
    }
    // Reading the state here recomposes the screen when the fetched record arrives, and its
    // servers list then re-keys the remembered selection below.
    val current = shownMovie.value
    val servers = current.servers
    var recommended by remember(movie) { mutableStateOf<List<Movie>>(emptyList()) }
    // Keyed on slug and category, so a summary's category and the full record's category can each
    // trigger a request. A movie without categories asks for nothing.
    LaunchedEffect(current.slug, current.category) {
        val category = current.category.firstOrNull() ?: return@LaunchedEffect
        // Asks for up to 20 movies of the first category, then drops this movie by slug, so up to
        // 19 can remain. A failed request leaves the current list unchanged.
        runCatching { api.filteredMovies(mapOf("category" to category.slug, "limit" to "20")).data?.items.orEmpty() }
            .onSuccess { movies -> recommended = movies.filter { it.slug != current.slug } }
    }

    // The remembered names win over the indices once the servers are known.
    val serverIndexState = remember(servers) {
        mutableIntStateOf(resolvedDetailServerIndex(servers, initialServerName, initialServerIndex))
    }
    var selectedServer by serverIndexState
    val episodeIndexState = remember(servers) {
        // Reads the just-created server state, so the episode is resolved on the server chosen for
        // these servers, not on the route's raw index.
        mutableIntStateOf(resolvedDetailEpisodeIndex(servers.getOrNull(selectedServer), initialEpisodeSlug, initialEpisodeName, initialEpisodeIndex))
    }
    var selectedEpisode by episodeIndexState
    // An out-of-range server index gives an empty episode list rather than a crash.
    val episodes = servers.getOrNull(selectedServer)?.taps.orEmpty()
    val playableEpisodeIndices = remember(current, selectedServer) {
        // An episode counts as playable only when playbackRequest can build a request for it. This
        // list drives both the focus target and each card's enabled state.
        episodes.indices.filter { playbackRequest(current, selectedServer, it) != null }
    }
    // Keyed only on the count, so two servers with the same number of episodes share one batch
    // list.
    val batches = remember(episodes.size) { detailEpisodeBatches(episodes.size) }
    // Reset whenever servers or the selected server change, which brings the active batch back to
    // the one computed from the selected episode. Focusing other batch chips changes it in
    // between.
    val activeBatchIndex = remember(servers, selectedServer) { mutableIntStateOf(detailEpisodeBatchIndex(selectedEpisode, episodes.size)) }
    val activeBatch = batches.getOrNull(activeBatchIndex.intValue)
    // Absolute episode indices of the active batch; for example, start 10 and end 20 give 10
    // through 19. No batch gives an empty row.
    val batchEpisodeIndices = activeBatch?.let { (it.startInclusive until it.endExclusive).toList() }.orEmpty()
    // A negative value means nothing in the active batch should take focus; the initial focus
    // effect tests it with >= 0.
    val episodeFocusIndex = detailEpisodeFocusInBatch(selectedEpisode, playableEpisodeIndices, activeBatch)
    // The stable keys keep item identity per server, and the selected server's key is mixed into
    // batch and episode keys below.
    val serverKeys = remember(servers) { stableDetailServerKeys(servers) }
    val selectedServerKey = serverKeys.getOrNull(selectedServer).orEmpty()
    val selectServer = remember(servers) {
        { index: Int ->
            // The episode already chosen is looked up again by slug and name on the new server.
            val previous = servers.getOrNull(serverIndexState.intValue)?.taps?.getOrNull(episodeIndexState.intValue)
            serverIndexState.intValue = index
            // The old episode index is passed as the last argument after the old slug and name.
            episodeIndexState.intValue = resolvedDetailEpisodeIndex(
                servers.getOrNull(index), previous?.slug.orEmpty(), previous?.name.orEmpty(), episodeIndexState.intValue,
            )
        }
    }
    // Writes the state object directly, so the remembered lambda never holds a stale index.
    val selectEpisode = remember(episodeIndexState) { { index: Int -> episodeIndexState.intValue = index } }

    // These three start at -1, which is no item index, and are shared with the item content and
    // the focus predicates.
    val focusedServerItemIndex = remember { mutableIntStateOf(-1) }
    val focusedBatchIndex = remember { mutableIntStateOf(-1) }
    val focusedEpisodeItemIndex = remember { mutableIntStateOf(-1) }
    val backFocus = remember { FocusRequester() }
    val favoriteFocus = remember { FocusRequester() }
    val selectedServerFocus = remember { FocusRequester() }
    val selectedBatchFocus = remember { FocusRequester() }
    val selectedEpisodeFocus = remember { FocusRequester() }
    val detailScrollState = rememberScrollState()
    val serverListState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The route asked for an episode when it gave any of index, slug or name; index -1 with blank
    // slug and name asks for none.
    val restoreEpisodeRequested = initialEpisodeIndex >= 0 || initialEpisodeSlug.isNotBlank() || initialEpisodeName.isNotBlank()
    // Runs on the first composition and again when loading turns false, so focus is placed once
    // the fetched servers exist.
    LaunchedEffect(loading) {
        when (detailInitialFocusTarget(restoreEpisodeRequested, episodeFocusIndex >= 0, servers.size)) {
            // Skipped when the wanted card already has focus. The episode index becomes a position
            // inside the batch row, and -1, meaning not in this batch, makes
            // focusDetailLazyRowItem return at once.
            DetailInitialFocusTarget.EPISODE -> if (!EpisodeFocusedPredicate(episodeFocusIndex, focusedEpisodeItemIndex)()) {
                focusDetailLazyRowItem(episodeListState, batchEpisodeIndices.indexOf(episodeFocusIndex), selectedEpisodeFocus)
            }
            DetailInitialFocusTarget.SERVER -> if (!ServerItemFocusedPredicate(selectedServer, focusedServerItemIndex)()) {
                focusDetailLazyRowItem(serverListState, selectedServer, selectedServerFocus)
            }
            // requestFocus throws when the requester is not attached yet, for example before the
            // back button is laid out, so a failure is swallowed.
            DetailInitialFocusTarget.BACK -> runCatching { backFocus.requestFocus() }
        }
    }
    // Focusing another batch chip swaps the episodes, which then start from the row's beginning.
    LaunchedEffect(activeBatch) {
        // Only when a batch chip itself has focus; a batch change from a new server selection
        // leaves the episode row's scroll alone.
        if (BatchFocusedPredicate(activeBatchIndex.intValue, focusedBatchIndex)()) episodeListState.scrollToItem(0)
    }

    Box(Modifier.fillMaxSize().background(SiteBackground)) {
        // The backdrop and the gradient over it are both 440dp tall, so the image fades into the
        // page color at its lower edge.
        TvMovieImage(current, TvMovieImageKind.BACKDROP, null, Modifier.fillMaxWidth().height(440.dp), alpha = .45f)
        Box(Modifier.fillMaxWidth().height(440.dp).background(Brush.verticalGradient(listOf(Color.Transparent, SiteBackground))))
        // onPreviewKeyEvent on the column sees each key event before any child, so
        // DetailVerticalKeyFilter can claim it first.
        Column(
            Modifier.fillMaxSize().verticalScroll(detailScrollState).onPreviewKeyEvent(DetailVerticalKeyFilter)
                .padding(start = 58.dp, top = 28.dp, end = 58.dp, bottom = 56.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            IconButton(onClick = onBack, modifier = Modifier.focusRequester(backFocus)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Quay lại", tint = Color.White, modifier = Modifier.size(28.dp))
            }
            Text(current.name, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            current.originName?.let { Text(it, color = Muted, fontSize = 18.sp) }
            // Missing facts are dropped, not left as gaps; for example, year 2023 and quality HD
            // with the rest null show "2023 • HD".
            Text(
                listOfNotNull(current.year?.toString(), current.quality, current.lang, current.episodeCurrent, current.time).joinToString(" • "),
                color = Color.White.copy(alpha = .75f),
                fontSize = 15.sp,
            )
            // Categories come before countries, and each keeps the query key it is sent with to
            // the catalog.
            val taxonomies = current.category.map { it to "category" } + current.country.map { it to "country" }
            if (taxonomies.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(taxonomies.size) { index ->
                        val (taxonomy, queryKey) = taxonomies[index]
                        val label = TaxonomyLabel(taxonomy).toString()
                        // The label doubles as the catalog title, and the query map holds one
                        // entry such as category to the taxonomy's slug.
                        Surface(
                            onClick = { onOpenCatalog(label, mapOf(queryKey to taxonomy.slug)) },
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color.White.copy(alpha = .1f),
                                contentColor = Color.White,
                                focusedContainerColor = Color.White,
                                focusedContentColor = Color.Black,
                            ),
                            scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                        ) { Text(label, Modifier.padding(horizontal = 16.dp, vertical = 7.dp), fontSize = 14.sp) }
                    }
                }
            }
            current.content?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.fillMaxWidth(.7f), color = Color.White.copy(alpha = .8f), fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            Button(
                onClick = remember(onToggleFavorite, shownMovie) { ToggleFavoriteAction(onToggleFavorite, shownMovie) },
                modifier = Modifier.focusRequester(favoriteFocus),
                colors = ButtonDefaults.colors(
                    containerColor = Color.White.copy(alpha = .14f),
                    contentColor = Color.White,
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black,
                ),
            ) {
                with(FavoriteButtonContent(isFavorite)) { Content() }
                Spacer(Modifier.width(8.dp))
                Text(if (isFavorite) "Đã yêu thích" else "Yêu thích", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            when {
                loading -> Text("Đang tải…", color = Color.White.copy(alpha = .7f), fontSize = 17.sp)
                error != null -> Text(error.orEmpty(), color = Color(0xFFFF8A80), fontSize = 17.sp)
                servers.isEmpty() -> Text("Phim chưa có tập để phát.", color = Color.White.copy(alpha = .55f), fontSize = 17.sp)
            }
            // Servers, batches and episodes appear only once some server exists, so a failed fetch
            // of a summary shows just the error.
            if (servers.isNotEmpty()) {
                DetailSectionTitle("Máy chủ")
                LazyRow(
                    state = serverListState,
                    // Up from the servers scrolls the page back to its top, onto the favorite button.
                    modifier = Modifier.onPreviewKeyEvent { event ->
                        if (event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown) {
                            // The key handler cannot suspend, so scrolling runs in the screen's
                            // coroutine scope. Returning true stops the default up-move of focus.
                            scope.launch { scrollToTopAndFocusFavorite(detailScrollState, favoriteFocus) }
                            true
                        } else {
                            false
                        }
                    },
                    contentPadding = PaddingValues(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Built once per row composition and applied to each index, which keeps the
                    // per-item lambda small.
                    val serverItem = ServerItemContent(servers, selectedServer, selectServer, selectedServerFocus, focusedServerItemIndex)
                    items(servers.size, ServerItemKey(ServerKeyProvider(serverKeys), servers), ServerItemContentType(servers)) { index ->
                        serverItem(this, index)
                    }
                }
                DetailSectionTitle("Tập phim")
                // A single batch needs no chips, so the row is hidden and all episodes sit in the
                // episode row.
                if (batches.size > 1) {
                    LazyRow(contentPadding = PaddingValues(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        val batchItem = BatchItemContent(batches, activeBatch, focusedBatchIndex, activeBatchIndex, selectedBatchFocus)
                        // Batch keys include the selected server's key, so switching servers gives
                        // the batch chips new identities.
                        items(batches.size, BatchItemKey(batches, ServerBatchKey(selectedServerKey)), BatchItemContentType(batches)) { index ->
                            batchItem(this, index)
                        }
                    }
                }
                LazyRow(
                    state = episodeListState,
                    contentPadding = PaddingValues(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    val episodeItem = ServerEpisodeItemContent(
                        batchEpisodeIndices, episodes, current, selectedServer, playableEpisodeIndices, selectedEpisode,
                        selectEpisode, onPlay, focusedEpisodeItemIndex, episodeFocusIndex, selectedEpisodeFocus,
                    )
                    // The row holds only the active batch. Keys combine each episode with the
                    // server key, so items from different servers are never reused for each other.
                    items(
                        batchEpisodeIndices.size,
                        ServerEpisodeItemKey(batchEpisodeIndices, ServerEpisodeKey(episodes, selectedServerKey)),
                        ServerEpisodeItemContentType(batchEpisodeIndices),
                    ) { index -> episodeItem(this, index) }
                }
            }
            if (recommended.isNotEmpty()) {
                DetailSectionTitle("Có thể bạn cũng thích")
                // Remembered on the list and callback, so the item content is rebuilt only when
                // recommendations or the handler change.
                val recommendedItem = remember(recommended, onOpenMovie) { RecommendedMovieItem(recommended, onOpenMovie) }
                LazyRow(contentPadding = PaddingValues(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    items(recommended.size, RecommendedMovieItemKey(RecommendedMovieKey, recommended), RecommendedMovieItemContentType(recommended)) { index ->
                        recommendedItem(this, index)
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailSectionTitle(title: String) {
    Text(title, Modifier.padding(top = 10.dp), color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
}

/**
 * Scrolls the row to the item, waits a frame so it is laid out, then focuses it; one more frame is
 * given when the requester is not attached yet. A negative index does nothing.
 */
internal suspend fun focusDetailLazyRowItem(listState: LazyListState, index: Int, focusRequester: FocusRequester) {
    if (index < 0) return
    listState.scrollToItem(index)
    // withFrameNanos with a no-op lambda only waits for the next frame, after scrollToItem has let
    // the item be composed.
    withFrameNanos(LayoutFrameNoOp)
    // The second try, after another frame, has its failure ignored, so focus may simply stay where
    // it was.
    if (runCatching { focusRequester.requestFocus() }.isFailure) {
        withFrameNanos(FocusRetryFrameNoOp)
        runCatching { focusRequester.requestFocus() }
    }
}

/**
 * A selected chip is red until focused; the label is followed by its episode count.
 */
@Composable
fun ServerChip(
    label: String,
    episodeCount: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) NetflixRed else Color.White.copy(alpha = .1f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The count is appended in the same row, for example a label followed by " · 12 tập".
            Text(" · $episodeCount tập", fontSize = 14.sp)
        }
    }
}

/**
 * Gaining focus calls onFocus as well as onFocusChange, so moving across the chips switches the
 * batch; OK does the same.
 */
@Composable
fun EpisodeBatchChip(
    label: String,
    selected: Boolean,
    onFocus: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onFocus,
        modifier = modifier.onFocusChanged { state ->
            onFocusChange(state.isFocused)
            if (state.isFocused) onFocus()
        },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color.White.copy(alpha = .24f) else Color.Transparent,
            contentColor = if (selected) Color.White else Muted,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Text(label, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A card that is not playable is dimmed and ignores OK; OK on the others plays the episode on this
 * server.
 */
@Composable
fun EpisodeCard(
    movie: Movie,
    serverIndex: Int,
    episodeIndex: Int,
    episode: Episode,
    playable: Boolean,
    selected: Boolean,
    onPlay: (PlaybackRequest) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local focus state drives both the image zoom and the border, since the surface itself keeps
    // scale 1.
    var focused by remember { mutableStateOf(false) }
    // Animates between 1 and 1.08, an 8% zoom of the image inside the fixed 236dp card.
    val imageScale = animateFloatAsState(if (focused) 1.08f else 1f, label = "episode-card-image-focus")
    val shape = RoundedCornerShape(8.dp)
    // A missing or blank name becomes a one-based label, as in the player's title.
    val label = episode.name?.takeIf { it.isNotBlank() } ?: "Tập ${episodeIndex + 1}"
    // A null request does nothing; enabled = playable already blocks OK on cards that cannot play.
    Surface(
        onClick = { playbackRequest(movie, serverIndex, episodeIndex)?.let(onPlay) },
        modifier = modifier.width(236.dp).aspectRatio(16f / 9f).onFocusChanged { focused = it.isFocused }
            .border(
                if (focused || selected) 3.dp else 0.dp,
                when {
                    // Focus beats selection: a focused selected card gets a white border, not red.
                    focused -> Color.White
                    selected -> NetflixRed
                    else -> Color.Transparent
                },
                shape,
            ),
        enabled = playable,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF181818), focusedContainerColor = Color(0xFF232323)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Box(Modifier.fillMaxSize()) {
            TvMovieImage(
                movie,
                TvMovieImageKind.BACKDROP,
                null,
                Modifier.fillMaxSize().graphicsLayer(EpisodeCardGraphicsLayer(imageScale)),
                alpha = if (playable) 1f else .35f,
            )
            // The dark gradient at the bottom keeps the white label readable over any backdrop.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .88f)))))
            Text(
                label,
                Modifier.align(Alignment.BottomStart).padding(12.dp),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A poster with the title below it; the poster zooms while the card has focus.
 */
@Composable
fun RecommendedMovieCard(movie: Movie, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val imageScale = animateFloatAsState(if (focused) 1.07f else 1f, label = "recommended-card-image-focus")
    val shape = RoundedCornerShape(8.dp)
    // The 150dp column with a 2:3 poster makes the image 225dp tall, with a title of up to two
    // lines below.
    Column(Modifier.width(150.dp)) {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).onFocusChanged { focused = it.isFocused }
                .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape),
            shape = ClickableSurfaceDefaults.shape(shape),
            colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF181818), focusedContainerColor = Color(0xFF232323)),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        ) {
            // The image scale animates toward 1.07 while focused; the surface itself stays at
            // scale 1.
            TvMovieImage(movie, TvMovieImageKind.POSTER, movie.name, Modifier.fillMaxSize().graphicsLayer(RecommendedMovieCardGraphicsLayer(imageScale)))
        }
        Spacer(Modifier.height(8.dp))
        Text(movie.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
