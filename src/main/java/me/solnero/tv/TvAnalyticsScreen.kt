/*
 * Builds analytics keys and display screen names for TV navigation routes, plus the parameters for
 * a playback source change event. Route.analyticsKey gives each route a stable key, and
 * analyticsScreenName gives it a Vietnamese title followed by the app suffix. Movie and episode
 * labels fall back from names to slugs turned into capitalized words, then to fixed defaults, so
 * titles are never blank.
 */
package me.solnero.tv

import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource

internal const val TvAnalyticsScreenClass = "AndroidTvMainActivity"
internal const val PlaybackSourceChangeEvent = "player_source_change"
/**
 * The cap applies after the suffix is added, so a long title can lose part or all of the suffix.
 */
private const val AnalyticsScreenNameMaxLength = 100
private const val TvAnalyticsSuffix = "Đảo Phim TV"

/**
 * Catalog keys sort query entries by key, so the same filters in any map order give the same key.
 */
internal val Route.analyticsKey: String
    get() = when (this) {
        Route.Home -> "home"
        Route.Search -> "search"
        Route.MyList -> "my_list"
        Route.Account -> "account"
        Route.Settings -> "settings"
        Route.Filter -> "filter"
        is Route.Catalog -> "catalog:$title:${query.entries.sortedBy { it.key }}"
        is Route.Detail -> "detail:${movie.id}:${movie.slug}"
        is Route.Player -> "player:${request.movie.id}:${request.movie.slug}:${request.analyticsEpisodeKey}"
    }

/**
 * Tries the trimmed slug first, then the trimmed name, then a one-based label, so a blank slug and
 * name with episodeIndex 0 give "episode-1".
 */
private val PlaybackRequest.analyticsEpisodeKey: String
    get() = episodeSlug.trim()
        .ifBlank { episodeName.trim() }
        .ifBlank { "episode-${episodeIndex + 1}" }

/**
 * Each value is cut to 100 characters, and change_reason is always "manual".
 */
internal fun PlaybackRequest.analyticsSourceChangeParameters(
    previous: PlaybackSource,
    selected: PlaybackSource,
): Map<String, String> = mapOf(
    "platform" to "android_tv",
    "movie_slug" to movie.slug.take(100),
    "episode_slug" to analyticsEpisodeKey.take(100),
    "from_source" to previous.serverName.take(100),
    "to_source" to selected.serverName.take(100),
    "change_reason" to "manual",
)

internal fun Route.analyticsScreenName(): String =
    when (this) {
        Route.Home -> analyticsTitle("Trang chủ")
        Route.Search -> analyticsTitle("Tìm kiếm")
        Route.MyList -> analyticsTitle("Phim đã yêu thích")
        Route.Account -> analyticsTitle("Tài khoản")
        Route.Settings -> analyticsTitle("Cài đặt")
        Route.Filter -> analyticsTitle("Lọc phim")
        is Route.Catalog -> analyticsTitle(title.ifBlank { "Danh sách phim" })
        is Route.Detail -> analyticsTitle("Chi tiết ${movie.analyticsTitle}")
        is Route.Player -> analyticsTitle("Xem ${request.movie.analyticsTitle} - ${request.analyticsEpisodeTitle}")
    }

/**
 * A blank name uses the slug as words, so "some-movie" becomes "Some Movie", and a blank slug
 * gives "Phim".
 */
private val Movie.analyticsTitle: String
    get() = name.trim()
        .ifBlank { slug.toAnalyticsWords("Phim") }

/**
 * Unlike analyticsEpisodeKey, the name is tried before the slug here.
 */
private val PlaybackRequest.analyticsEpisodeTitle: String
    get() = episodeName.trim()
        .ifBlank { episodeSlug.toAnalyticsWords("Tập phim") }

private fun analyticsTitle(title: String): String =
    "$title | $TvAnalyticsSuffix"
        .take(AnalyticsScreenNameMaxLength)

// Turns a slug such as "some-movie_name" into capitalized words, or the fallback if nothing is left.
private fun String.toAnalyticsWords(fallback: String): String =
    trim()
        .replace('-', ' ')
        .replace('_', ' ')
        .split(Regex("\\s+"))
        .filter(String::isNotBlank)
        .joinToString(" ") { word ->
            word.replaceFirstChar { character ->
                if (character.isLowerCase()) character.titlecase() else character.toString()
            }
        }
        .ifBlank { fallback }
