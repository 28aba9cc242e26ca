/*
 * Installs the Compose UI, with SolneRoTheme wrapping AppContent and this activity passed in, and
 * can open an https link in another app.
 *
 * Turns navigation routes and playback requests into what the activity needs: detail routes seeded
 * with a chosen server and episode, per-screen keys and labels, release-screen context, and
 * analytics bundles. A playback selection flows from a PlaybackRequest either into a new
 * Route.Detail or into a copy of an existing one, and both paths fill the same six initial fields.
 */
package me.solnero.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.Locale
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.ui.SolneRoTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      SolneRoTheme {
        AppContent(this)
      }
    }
  }

  // Only https links are handed to an external viewer.
  internal fun openUpdateUrl(url: String): Boolean {
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "https") return false
    // Gives false instead of throwing when starting the activity fails, and the scheme check
    // ignores case, so HTTPS also passes.
    return runCatching {
      startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
  }

}

/**
 * Builds a fresh detail route that reopens on the request's server and episode; the server name
 * comes from the request's sources, so it is empty when no non-fallback source sits at
 * serverIndex.
 */
internal fun playbackDetailRoute(request: PlaybackRequest, returnRoute: Route): Route.Detail = Route.Detail(
    movie = request.movie,
    returnRoute = returnRoute,
    initialServerIndex = request.serverIndex,
    initialEpisodeIndex = request.episodeIndex,
    initialServerName = request.getSelectedServerName(),
    initialEpisodeSlug = request.episodeSlug,
    initialEpisodeName = request.episodeName
)

/**
 * Only detail routes take the new selection, and they keep their own returnRoute; every other
 * route is returned unchanged.
 */
internal fun Route.withPlaybackSelection(request: PlaybackRequest): Route = when (this) {
    is Route.Detail -> copy(
        movie = request.movie,
        initialServerIndex = request.serverIndex,
        initialEpisodeIndex = request.episodeIndex,
        initialServerName = request.getSelectedServerName(),
        initialEpisodeSlug = request.episodeSlug,
        initialEpisodeName = request.episodeName
    )

    else -> this
}

// Name of the first non-fallback source on the selected server, or empty if none matches.
private fun PlaybackRequest.getSelectedServerName(): String =
    sources.firstOrNull { !it.isFallback && it.serverIndex == serverIndex }?.serverName.orEmpty()

internal fun Route.getPresenceScreen(): String = when (this) {
    Route.Home -> "home"
    Route.Search -> "search"
    Route.MyList -> "my-list"
    Route.Account -> "account"
    Route.Settings -> "settings"
    Route.Filter -> "filter"
    is Route.Catalog -> "catalog"
    is Route.Detail -> "detail"
    is Route.Player -> "player"
}

/**
 * Keys nest through returnRoute, so a detail opened from search reads "detail:<id>:<slug>:search".
 * Catalog query entries are sorted by key first, so the same filters stored in a different map
 * order yield one key.
 */
internal fun Route.getStateKey(): String = when (this) {
    Route.Home -> "home"
    Route.Search -> "search"
    Route.MyList -> "my-list"
    Route.Account -> "account"
    Route.Settings -> "settings"
    Route.Filter -> "filter"
    is Route.Catalog -> "catalog:$title:${query.entries.sortedBy { it.key }}:${returnRoute.getStateKey()}"
    is Route.Detail -> "detail:${movie.id}:${movie.slug}:${returnRoute.getStateKey()}"
    is Route.Player -> "player:${request.movie.id}:${request.episodeSlug}:${returnRoute.getStateKey()}"
}

internal fun Route.releaseScreenContext(): TvReleaseScreenContext = when (this) {
    Route.Home -> TvReleaseScreenContext(screen = "Home")
    Route.Search -> TvReleaseScreenContext(screen = "Search")
    Route.MyList -> TvReleaseScreenContext(screen = "MyList")
    Route.Account -> TvReleaseScreenContext(screen = "Account")
    Route.Settings -> TvReleaseScreenContext(screen = "Settings")
    Route.Filter -> TvReleaseScreenContext(screen = "MovieFilter")
    is Route.Catalog -> TvReleaseScreenContext(screen = "Catalog", catalogTitle = title)
    is Route.Detail -> TvReleaseScreenContext(
        screen = "MovieDetail",
        movieId = movie.id,
        movieSlug = movie.slug
    )

    is Route.Player -> TvReleaseScreenContext(
        screen = "Player",
        movieId = request.movie.id,
        movieSlug = request.movie.slug,
        episodeSlug = request.episodeSlug
    )
}

/**
 * Every identifier is cut to its first 100 characters, so a 150-character slug is sent as only its
 * first 100. The three common parameters are written for every route.
 */
internal fun Route.analyticsParameters(): Bundle = Bundle().apply {
    putString("screen_class", TvAnalyticsScreenClass)
    putString("screen_name", analyticsScreenName())
    putString("app_platform", "android_tv")
    when (this@analyticsParameters) {
        is Route.Catalog -> putString("catalog_title", title.take(100))
        is Route.Detail -> {
            putString("movie_id", movie.id.take(100))
            putString("movie_slug", movie.slug.take(100))
        }

        is Route.Player -> {
            putString("movie_id", request.movie.id.take(100))
            putString("movie_slug", request.movie.slug.take(100))
            putString("episode_slug", request.episodeSlug.take(100))
        }

        else -> Unit
    }
}
