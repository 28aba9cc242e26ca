/*
 * Builds an ordered list of candidate image URLs for a movie and shows them one at a time, moving
 * on when one fails to load. tvMovieImageSources orders poster and thumbnail by kind and makes
 * each URL absolute against the media base URL. It then pairs each URL with an alternative: a
 * proxied URL is unwrapped by originalMovieImageUrl and tried before itself, while a direct URL
 * gets a proxied fallback. TvMovieImage reads the domain config, rebuilds the list when the
 * movie's URLs, the kind or the config change, and keeps an index into that list.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil.compose.AsyncImage

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

import kotlin.text.Charsets

import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.Movie
import me.solnero.tv.data.resolveFirstPartyMediaUrl

/** Which image a movie shows first: the poster (portrait) or the thumbnail (backdrop). */
enum class TvMovieImageKind { POSTER, BACKDROP }

/**
 * Null or unparseable inputs drop out and duplicates across poster and thumbnail are removed, so
 * the result may be empty or hold fewer than four entries.
 */
fun tvMovieImageSources(
    posterUrl: String?,
    thumbUrl: String?,
    kind: TvMovieImageKind,
    apiBaseUrl: String,
): List<String> = when (kind) {
    TvMovieImageKind.POSTER -> listOf(posterUrl, thumbUrl)
    TvMovieImageKind.BACKDROP -> listOf(thumbUrl, posterUrl)
}.mapNotNull { rawUrl ->
    val absoluteUrl = absoluteMovieImageUrl(rawUrl, apiBaseUrl) ?: return@mapNotNull null
    // If unwrapping fails, the absolute URL is treated as a direct one.
    val originalUrl = originalMovieImageUrl(absoluteUrl, apiBaseUrl) ?: absoluteUrl
    // A proxied URL falls back to itself; a direct URL falls back to the proxy.
    if (absoluteUrl != originalUrl) {
        // For example, a proxied poster yields its unwrapped image first, then the proxied URL
        // itself.
        listOf(originalUrl, absoluteUrl)
    } else {
        listOfNotNull(originalUrl, wsrvFallbackUrl(originalUrl))
    }
}.flatten()
    .distinct()
    .toList()

// Unwraps nested proxy URLs (up to MaxProxyUnwrapDepth levels) to find the original image URL.
fun originalMovieImageUrl(value: String?, apiBaseUrl: String): String? {
    var imageUrl = absoluteMovieImageUrl(value, apiBaseUrl) ?: return null
    var unwraps = 0
    // The bound stops chains of proxy URLs that keep wrapping each other from being followed
    // without end.
    while (unwraps < MaxProxyUnwrapDepth) {
        val uri = imageUrl.parseHttpUri() ?: return null
        // A host other than the proxy host means the original has been reached.
        if (!uri.host.equals(WsrvHost, ignoreCase = true)) return imageUrl
        val nestedUrl = uri.rawQuery
            ?.split(*charArrayOf())
            ?.firstNotNullOfOrNull { parameter ->
                parameter.substringBefore('=', missingDelimiterValue = "")
                    .takeIf { it == "url" }
                    ?.let { parameter.substringAfter('=') }
                    ?.let(String::decodeQueryValue)
            }
            ?: return imageUrl
        // The nested value may itself be relative, so it goes through the same absolutizing step;
        // a blank or invalid value leaves the current URL as the answer.
        val nestedOriginalUrl = absoluteMovieImageUrl(nestedUrl.trim().takeIf(String::isNotEmpty) ?: return imageUrl, apiBaseUrl)
            ?: return imageUrl
        // Stops a proxy URL that names itself from repeating until the depth limit.
        if (nestedOriginalUrl == imageUrl) return imageUrl
        imageUrl = nestedOriginalUrl
        unwraps++
    }
    return imageUrl
}

fun absoluteMovieImageUrl(value: String?, apiBaseUrl: String): String? {
    val imageUrl = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Spaces are escaped first because URI rejects them; any other parse error gives null.
    val parsedUrl = runCatching { URI(imageUrl.replace(" ", "%20")) }.getOrNull() ?: return null
    val absoluteUrl = if (parsedUrl.isAbsolute) parsedUrl else {
        // The trailing slash makes resolve keep the base's last path segment instead of replacing
        // it.
        val apiBase = runCatching { URI("${apiBaseUrl.trimEnd(*charArrayOf())}/") }.getOrNull() ?: return null
        apiBase.resolve(parsedUrl)
    }
    // Only http and https URLs with a host pass; schemes such as file or data give null.
    if (absoluteUrl.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || absoluteUrl.host.isNullOrBlank()) {
        return null
    }
    // toASCIIString percent-encodes non-ASCII characters, so the loader receives a plain ASCII
    // URL.
    return absoluteUrl.toASCIIString()
}

private fun wsrvFallbackUrl(original: String): String? {
    // Non-http input gets no proxied fallback.
    original.parseHttpUri() ?: return null
    // URLEncoder writes spaces as plus signs; switching them to %20 keeps them spaces after a
    // path-style decode.
    val encodedOriginal = URLEncoder.encode(original, Charsets.UTF_8.name()).replace("+", "%20")
    return "" + encodedOriginal + ""
}

/**
 * Applies the same scheme and host rule as absoluteMovieImageUrl, but without resolving relative
 * input.
 */
private fun String.parseHttpUri(): URI? {
    val uri = runCatching { URI(this) }.getOrNull() ?: return null
    return uri.takeIf { uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !uri.host.isNullOrBlank() }
}

/**
 * Malformed percent escapes make URLDecoder throw; they become null here, which the caller treats
 * as no nested URL.
 */
private fun String.decodeQueryValue(): String? =
    runCatching { URLDecoder.decode(this, Charsets.UTF_8.name()) }.getOrNull()

@Composable
fun TvMovieImage(
    movie: Movie,
    kind: TvMovieImageKind,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    alpha: Float = 1f,
) {
    // With lifecycle-aware collection, config updates reach this composable only while its
    // lifecycle is at least started.
    val config by DomainConfigRepository.state.collectAsStateWithLifecycle()
    val apiBaseUrl = config.mediaBaseUrl
    val posterUrl = movie.posterUrl
    val thumbUrl = movie.thumbUrl
    // The whole config is a key, so a config change rebuilds the list even for the same movie.
    val sources = remember(posterUrl, thumbUrl, kind, config) {
        tvMovieImageSources(
            posterUrl = movie.posterUrl?.let { resolveFirstPartyMediaUrl(it, config) },
            thumbUrl = movie.thumbUrl?.let { resolveFirstPartyMediaUrl(it, config) },
            kind = kind,
            apiBaseUrl = apiBaseUrl,
        )
    }
    val sourceKey = remember(sources) { sources.joinToString(separator = "") }
    // The index restarts at zero whenever the candidate contents change, so a new movie begins
    // with its preferred image.
    var sourceIndex by remember(sourceKey) { mutableIntStateOf(0) }
    // getOrNull gives null for an empty list, leaving only the background box.
    val source = sources.getOrNull(sourceIndex)
    Box(
        modifier = modifier.background(Color(0xFF171923)),
        contentAlignment = Alignment.Center,
    ) {
        if (source != null) {
            AsyncImage(
                model = source,
                contentDescription = contentDescription,
                modifier = Modifier.matchParentSize(),
                // Move on to the next candidate source when loading fails.
                onError = {
                    if (sourceIndex < sources.lastIndex) {
                        // At the last source the index stays put, so a final failure triggers no
                        // further attempts.
                        sourceIndex += 1
                    }
                },
                alignment = alignment,
                contentScale = contentScale,
                alpha = alpha,
            )
        }
    }
}

/**
 * Caps how many nested proxy layers originalMovieImageUrl peels off.
 */
private const val MaxProxyUnwrapDepth = 4
private const val WsrvHost = ""
