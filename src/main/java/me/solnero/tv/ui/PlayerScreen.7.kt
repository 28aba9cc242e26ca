/*
 * Loads subtitle cues for the player: a primary and optional secondary track are fetched in
 * parallel, each through a caller-supplied cache keyed by track id and URL. Fetching runs on the
 * IO dispatcher and tries each resolved first-party URL in turn. Failures become an empty cue
 * list, except cancellation, which propagates, and oversize responses, which are logged to
 * Crashlytics before yielding empty. Label and language helpers normalize track metadata for
 * display and matching.
 */
package me.solnero.tv.ui

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.SubtitleTrack
import me.solnero.tv.data.resolveFirstPartySubtitleUrls

private suspend fun loadSelectedSubtitles(
    primary: SubtitleTrack?,
    secondary: SubtitleTrack?,
    cache: MutableMap<String, List<SubtitleCue>>
): LoadedSubtitles {
    // Without a primary, any secondary track is ignored and an empty result is returned.
    if (primary == null) return LoadedSubtitles()
    return coroutineScope {
        // Load the primary and the optional secondary track in parallel.
        val primaryDeferred = async { loadSubtitleCached(primary, cache) }
        val secondaryDeferred = secondary?.let { track -> async { loadSubtitleCached(track, cache) } }
        LoadedSubtitles(
            primaryKey = subtitleTrackKey(primary),
            primaryLabel = primary.label,
            primaryCues = primaryDeferred.await(),
            secondaryKey = secondary?.let { subtitleTrackKey(it) }.orEmpty(),
            secondaryLabel = secondary?.label.orEmpty(),
            secondaryCues = secondaryDeferred?.await().orEmpty()
        )
    }
}

internal suspend fun loadSubtitleCached(
    track: SubtitleTrack,
    cache: MutableMap<String, List<SubtitleCue>>
): List<SubtitleCue> {
    val key = subtitleTrackKey(track)
    // A cache hit returns without loading; empty results are never stored, so a failed track is
    // fetched again on the next call.
    cache[key]?.let { return it }
    val cues = loadSubtitleOrEmpty(track)
    if (cues.isNotEmpty()) {
        // Drop the first entry so the cache holds at most 8 tracks.
        if (cache.size >= 8 && !cache.containsKey(key)) {
            // With an insertion-ordered map such as LinkedHashMap, the first key is the oldest
            // entry.
            cache.keys.firstOrNull()?.let(cache::remove)
        }
        cache[key] = cues
    }
    return cues
}

internal fun subtitleTrackKey(track: SubtitleTrack): String {
    val stableUrl = track.url.trim()
    // For example, id " abc " and url "x.srt" give "abc::x.srt", while a blank id gives just
    // "x.srt".
    return track.id.trim().takeIf(String::isNotBlank)?.let { safeId -> "$safeId::$stableUrl" } ?: stableUrl
}

/**
 * For example, a blank label with language "EN-US" lowercases to "en-us" and gives "Tiếng Anh",
 * "fr" gives "FR", and a blank language gives "Phụ đề".
 */
internal fun subtitleTrackLabel(track: SubtitleTrack): String =
    track.label.trim().takeIf(String::isNotBlank)
        ?: when (track.language.trim().lowercase()) {
            "vi", "vie", "vi-vn" -> "Tiếng Việt"
            "en", "eng", "en-us", "en-gb" -> "Tiếng Anh"
            else -> track.language.trim().uppercase().takeIf(String::isNotBlank) ?: "Phụ đề"
        }

private suspend fun loadSubtitleOrEmpty(track: SubtitleTrack): List<SubtitleCue> = try {
    loadSubtitle(track)
} catch (error: CancellationException) {
    throw error
} catch (error: SubtitleTooLargeException) {
    FirebaseCrashlytics.getInstance().apply {
        log("TV subtitle rejected by response-size safety limit")
        recordException(error)
    }
    emptyList()
} catch (error: Exception) {
    emptyList()
}

private fun isVietnamese(track: SubtitleTrack): Boolean {
    val normalizedLanguage = track.language.trim().lowercase()
    val normalizedLabel = track.label.trim().lowercase()
    // Matches by language code or by label text, so a label like "Vietnamese" counts even when the
    // language field is empty.
    return normalizedLanguage in setOf("vi", "vie", "vi-vn") ||
            normalizedLabel.contains("viet") ||
            normalizedLabel.contains("tiếng việt")
}

private fun isEnglish(track: SubtitleTrack): Boolean {
    val normalizedLanguage = track.language.trim().lowercase()
    val normalizedLabel = track.label.trim().lowercase()
    return normalizedLanguage in setOf("en", "eng", "en-us", "en-gb") ||
            normalizedLabel.contains("english") ||
            normalizedLabel.contains("tiếng anh")
}

private suspend fun loadSubtitle(track: SubtitleTrack): List<SubtitleCue> = withContext(Dispatchers.IO) {
    val config = DomainConfigRepository.current
    val urls = resolveFirstPartySubtitleUrls(track.url, config)
    // Try each URL in order and return the first non-empty result;
    // if none yields cues, rethrow the last error, if any.
    var lastError: Exception? = null
    for (url in urls) {
        try {
            val cues = loadSubtitleFromUrl(track, url, config)
            // An empty result moves on to the next URL without recording an error, so if every URL
            // is empty, an empty list is returned.
            if (cues.isNotEmpty()) return@withContext cues
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubtitleTooLargeException) {
            // A size-limit error ends the loop at once rather than trying the remaining URLs.
            throw error
        } catch (error: Exception) {
            lastError = error
        }
    }
    lastError?.let { throw it }
    emptyList()
}
