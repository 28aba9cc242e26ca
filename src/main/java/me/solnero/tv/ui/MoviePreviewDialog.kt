/*
 * The preview that the catalog, search and My List screens open over their grid when a card is
 * picked: poster, title and summary, with play (or continue watching), add to / remove from the
 * list and open the detail. The movie's detail (its servers) loads on open, so play starts at the
 * first playable episode, or at the local continue-watching entry when there is one.
 */
package me.solnero.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import me.solnero.tv.TvViewModel
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.previewPlaybackRequest

/** A null [api] uses the app's client. Back or a tap beside the panel dismisses the preview. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MoviePreviewDialog(
    movie: Movie,
    api: SolneRoApi?,
    onDismiss: () -> Unit,
    onOpenDetail: (Movie) -> Unit,
    onPlay: (PlaybackRequest) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: (Movie) -> Unit,
) {
    BackHandler(onBack = onDismiss)
    // Keyed on the slug, so opening a different movie starts again from that card's data; the
    // loaded detail later replaces it here, and every text and action below reads this copy rather
    // than the movie parameter.
    val shown = remember(movie.slug) { mutableStateOf(movie) }
    // Loading is needed only when the card carries no servers; a movie that already has them is
    // shown as it is, and the effect below returns at once.
    var loading by remember(movie.slug) { mutableStateOf(movie.servers.isEmpty()) }
    // The view model's list is the local library signed out and the account's history signed in.
    val resumeEntry = viewModel<TvViewModel>().continueWatching.collectAsState().value.firstOrNull { it.movie.slug == movie.slug }
    // Runs once per slug. If the detail request fails, the card's movie stays in shown, and
    // loading still ends, so the preview never stays in its loading state.
    LaunchedEffect(movie.slug) {
        if (!loading) return@LaunchedEffect
        // A null api means a client is made by SolneRoApi.create() for this one request.
        runCatching { (api ?: SolneRoApi.create()).detail(movie.slug) }.onSuccess { shown.value = it }
        loading = false
    }
    // Null while the detail is loading, so play has no request to start until the servers are
    // known; after that it is derived from the loaded movie and, when present, the matching
    // continue-watching entry.
    val playable = if (loading) null else previewPlaybackRequest(shown.value, resumeEntry)
    // Not keyed on the slug, so one requester lives for the whole time the preview stays composed.
    val playFocus = remember { FocusRequester() }
    // Runs once when the preview first composes, putting D-pad focus on play so OK starts playback
    // straight away.
    LaunchedEffect(Unit) { playFocus.requestFocus() }
    // The dimmed backdrop covers the whole screen and turns any tap on it into onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f))
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.Center,
    ) {
        // The empty tap detector consumes taps on the panel so they never reach the backdrop's
        // dismiss. Cancelling focus exit on the group keeps D-pad moves inside the panel, so focus
        // cannot slip to the grid behind.
        Row(
            Modifier.widthIn(max = 860.dp).clip(RoundedCornerShape(12.dp)).background(SiteSurface)
                .pointerInput(Unit) { detectTapGestures { } }
                .focusProperties { exit = { FocusRequester.Cancel } }.focusGroup()
                .padding(28.dp),
        ) {
            TvMovieImage(
                shown.value, TvMovieImageKind.POSTER, shown.value.name,
                Modifier.width(210.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(28.dp))
            Column(Modifier.weight(1f)) {
                Text(shown.value.name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The original name row appears only when that name is present and not blank.
                shown.value.originName?.takeIf { it.isNotBlank() }?.let { Text(it, color = Muted, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                Spacer(Modifier.height(8.dp))
                // Nulls are dropped by listOfNotNull and blanks by the filter, so no empty
                // separators appear; for example year 2023, quality "HD", a blank lang and null
                // episode and time give "2023 • HD".
                Text(
                    listOfNotNull(shown.value.year?.toString(), shown.value.quality, shown.value.lang, shown.value.episodeCurrent, shown.value.time)
                        .filter { it.isNotBlank() }.joinToString(" • "),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp,
                )
                Spacer(Modifier.height(14.dp))
                // A missing summary shows as empty text, and a long one is cut to five lines.
                Text(shown.value.content.orEmpty(), color = Color.White.copy(alpha = 0.82f), fontSize = 14.sp, lineHeight = 20.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label comes from the resume entry and the loading flag, so it changes as
                    // soon as the detail finishes loading.
                    Button(
                        onClick = PlayPreviewAction(playable, onPlay),
                        modifier = Modifier.focusRequester(playFocus),
                        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = Color.White.copy(alpha = 0.88f),
                            contentColor = Color.Black,
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                        ),
                    ) { MoviePreviewPlayLabel(resumeEntry, loading) }
                    // The heart shows the caller's isFavorite, so it changes only when the
                    // caller's favourites change after onToggleFavorite, which receives the loaded
                    // copy in shown.
                    Button(
                        onClick = RememberedToggleFavoritePreview(onToggleFavorite, shown),
                        shape = ButtonDefaults.shape(CircleShape),
                        colors = previewSecondaryColors(),
                    ) { MoviePreviewFavoriteIcon(isFavorite) }
                    // The detail screen receives shown, that is the loaded detail once it has
                    // arrived and the card's movie before that.
                    Button(
                        onClick = RememberedOpenMoviePreview(onOpenDetail, shown),
                        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
                        colors = previewSecondaryColors(),
                    ) {
                        Icon(Icons.Outlined.Info, null, Modifier.size(24.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("Chi tiết", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** The preview of [movie] when a screen has one, its favourite mark read from [favorites] by slug. */
@Composable
internal fun MoviePreviewDialog(movie: Movie?, onDismiss: () -> Unit, onOpenDetail: (Movie) -> Unit, onPlay: (PlaybackRequest) -> Unit, favorites: List<Movie>, onToggleFavorite: (Movie) -> Unit) {
    // Nothing is composed while movie is null, so a screen opens the preview by setting a movie
    // and closes it by clearing it. The favourite mark is true when any movie in favorites has the
    // same slug.
    if (movie != null) MoviePreviewDialog(movie, null, onDismiss, onOpenDetail, onPlay, favorites.any { it.slug == movie.slug }, onToggleFavorite)
}

/**
 * The favourite and detail buttons share these colours: faint white at rest, and solid white with
 * black content when focused, so the focused button stands out against the panel.
 */
@Composable
private fun previewSecondaryColors() = ButtonDefaults.colors(
    containerColor = Color.White.copy(alpha = 0.12f),
    contentColor = Color.White,
    focusedContainerColor = Color.White,
    focusedContentColor = Color.Black,
)
