package me.solnero.tv

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope

import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.FavoriteItem
import me.solnero.tv.data.Movie
import me.solnero.tv.data.SiteSettings
import me.solnero.tv.data.toTopMovies

const val HOME_FRESH_MS = 10 * 60_000L

const val HOME_REFRESH_RETRY_MS = 60_000L

const val UPDATE_RECHECK_MS = 6 * 60 * 60_000L

const val UPDATE_RECHECK_RETRY_MS = 10 * 60_000L

fun syncedFavoriteMovies(items: List<FavoriteItem>): List<Movie> =
    items.asSequence()
        .map { it.movie }
        .filter { it.slug.isNotBlank() }
        .distinctBy { it.slug }
        .toList()

internal fun parseWatchHistoryTimestamp(value: String): Long {
    if (value.isBlank()) return System.currentTimeMillis()
    listOf("", "yyyy-MM-dd'T'HH:mm:ssXXX").forEach { pattern ->
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.US)
                .apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }
                .parse(value)
                ?.time
        }.getOrNull()
        if (parsed != null) return parsed
    }
    return System.currentTimeMillis()
}

internal fun watchHistoryPath(
    movieSlug: String,
    episodeSlug: String,
    providerCode: String,
    serverCode: String,
): String {
    val segments = listOf(
        "",
        movieSlug,
        episodeSlug,
        providerCode.trim().ifBlank { "server" },
    )
    return segments.joinToString(separator = "/", prefix = "/") { segment ->
        encodeWatchPathSegment(segment)
    } + serverCode.trim().takeIf(String::isNotBlank)?.let { value ->
        "?server=${encodeWatchPathSegment(value)}"
    }.orEmpty()
}

internal fun encodeWatchPathSegment(value: String): String =
    URLEncoder.encode(value.trim(), Charsets.UTF_8.name()).replace("+", "%20")

suspend fun loadHomeState(
    api: SolneRoApi,
    previous: HomeState?,
): HomeState = supervisorScope {
    val requestCount = AtomicInteger()

    // Runs the block and counts it as a success; any failure other than cancellation yields the fallback.
    suspend fun <T> request(fallback: () -> T, block: suspend () -> T): T =
        try {
            val result = block()
            requestCount.incrementAndGet()
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            fallback()
        }

    val hero = async {
        request(
            fallback = { previous?.hero.orEmpty() },
            block = { api.hot().data?.items.orEmpty() },
        )
    }
    val topToday = async {
        request(
            fallback = { previous?.topToday.orEmpty() },
            block = { api.topMovieViews().data?.items.orEmpty().toTopMovies() },
        )
    }
    var settingsRequestFailed = false
    val settings: SiteSettings? = request(
        fallback = {
            settingsRequestFailed = true
            null
        },
        block = { api.siteSettings().data?.settings },
    )

    val tailSections = if (settingsRequestFailed && previous != null) {
        previous.sections
    } else {
        val limit = settings?.homepageMovieLimit ?: 24
        val sliderConfigs = parseSliderRows(
            rows = settings?.homepageSliderRows.orEmpty(),
            fallbackLimit = limit,
            defaultUi = settings?.homepageSliderUi ?: "grid",
        )
        val songNgu = async {
            request(
                fallback = { previous?.sections.previousSectionMovies(SONG_NGU_SECTION_TITLE) },
                block = {
                    api.filteredMovies(
                        mapOf(
                            "limit" to limit.toString(),
                            "" to "true",
                            "sortField" to "modified.time",
                            "sortType" to "desc",
                        ),
                    ).data?.items.orEmpty()
                },
            )
        }
        val sliders = coroutineScope {
            sliderConfigs.map { config ->
                async {
                    val params = linkedMapOf(
                        "limit" to config.quantity.toString(),
                        "sortField" to "modified.time",
                        "sortType" to "desc",
                    )
                    params.putAll(config.filters)
                    HomeSliderSection(
                        title = config.title,
                        movies = request(
                            fallback = { previous?.sections.previousSectionMovies(config.title) },
                            block = { api.filteredMovies(params).data?.items.orEmpty() },
                        ),
                        sliderUi = config.sliderUi,
                    )
                }
            }.awaitAll()
        }
        listOfNotNull(
            songNgu.await().takeIf(List<Movie>::isNotEmpty)?.let {
                HomeSliderSection(
                    title = SONG_NGU_SECTION_TITLE,
                    movies = it,
                    sliderUi = "backdropPoster",
                )
            },
        ) + sliders.filter { section -> section.movies.isNotEmpty() }
    }

    val homeHero = hero.await()
    val todayTopMovies = topToday.await()
    if (requestCount.get() == 0 || homeHero.isEmpty() && tailSections.isEmpty()) {
        error(HOME_LOAD_ERROR)
    }

    HomeState(
        loading = false,
        hero = homeHero,
        sections = tailSections,
        topToday = todayTopMovies,
    )
}

private fun List<HomeSliderSection>?.previousSectionMovies(title: String): List<Movie> =
    this?.firstOrNull { it.title == title }?.movies.orEmpty()

private const val HOME_LOAD_ERROR = ""
private const val SONG_NGU_SECTION_TITLE = "Phim Song Ngữ"

private fun parseSliderRows(rows: String, fallbackLimit: Int, defaultUi: String): List<SliderConfig> {
    val text = rows.trim().ifBlank {
        buildString {
            append("").append(fallbackLimit).append("||||\n")
            append("Hành động").append('|').append(fallbackLimit)
            append("||hanh-dong||")
        }
    }
    return text.lineSequence()
        .mapNotNull { rawLine ->
            val line = rawLine.trim()
            if (line.isBlank() || line.startsWith("#")) return@mapNotNull null
            val parts = line.split('|')
            val title = parts.getOrNull(0)?.trim().orEmpty()
            if (title.isBlank()) return@mapNotNull null
            val quantity = parts.getOrNull(1)?.trim()?.toIntOrNull()?.coerceIn(1, 60) ?: fallbackLimit
            val country = parts.getOrNull(2)?.trim().orEmpty()
            val category = parts.getOrNull(3)?.trim().orEmpty()
            val third = parts.getOrNull(4)?.trim().orEmpty()
            val legacyYearTail = parts.drop(5).joinToString("|")
            val params = if (third.any { it == '=' || it == '&' || it == ';' }) {
                listOf(third, legacyYearTail).filter(String::isNotBlank).joinToString("&")
            } else {
                legacyYearTail
            }
            val filters = linkedMapOf<String, String>()
            if (country.isNotBlank()) filters["country"] = country
            if (category.isNotBlank()) filters["category"] = category
            if (!third.any { it == '=' || it == '&' || it == ';' } && third.isNotBlank()) {
                filters["movieKind"] = third
            }
            val parsedParams = parseFilterParams(params)
            listOf("keyword", "country", "category", "year", "sortLang", "sortField", "sortType", "status", "movieKind", "format")
                .forEach { key ->
                    parsedParams[key]
                        ?.takeIf(String::isNotBlank)
                        ?.let { filters[key] = it }
                }
            parsedParams["type"]
                ?.takeIf(String::isNotBlank)
                ?.let { filters["movieKind"] = it }
            val ui = parsedParams[""] ?: parsedParams["sliderUi"] ?: defaultUi
            SliderConfig(
                title = title,
                quantity = quantity,
                sliderUi = ui.takeIf { it in setOf("grid", "backdropPoster", "rankedSkew") } ?: "grid",
                filters = filters,
            )
        }
        .toList()
}

private fun parseFilterParams(value: String): Map<String, String> {
    if (value.isBlank()) return emptyMap()
    return value.replace(';', '&')
        .replace(',', '&')
        .split('&')
        .mapNotNull { item ->
            val pair = item.split('=', limit = 2)
            if (pair.size != 2) return@mapNotNull null
            runCatching {
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
            }.getOrNull()
        }
        .toMap()
}
