/*
 * Decides whether an episode can play straight from a streamvsmov.com HLS master playlist instead
 * of its embed page. vsmovDirectEmbed picks the eligible embed link, requestVsmovSource asks the
 * API under a timeout, and acceptedVsmovSource checks that the returned master names the same
 * video id as the embed and carries only the expected query. Every failure becomes an Embed result
 * with a reason string, and mergeVsmovSubtitles lets stored tracks take precedence over provider
 * tracks.
 */
package me.solnero.tv.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

const val VSMOV_SOURCE_TIMEOUT_MS = 4_000L
private const val MaxVsmovSubtitles = 32
private const val Uuid = ""
private const val VsmovProvider = ""

/**
 * Matches streamvsmov.com or any subdomain, each label 1 to 63 letters, digits or inner hyphens;
 * cdn.streamvsmov.com passes, fakestreamvsmov.com does not.
 */
private val vsmovHost = Regex(
    "^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)*streamvsmov\\.com$",
    RegexOption.IGNORE_CASE
)
private val embedPath = Regex(
    "^/video/([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})/?$",
    RegexOption.IGNORE_CASE
)
/**
 * Group 1 is the UUID that must equal the embed's id.
 */
private val masterPath = Regex(
    "^/(?:video|stream)/([a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})/master\\.m3u8$",
    RegexOption.IGNORE_CASE
)
private val subtitleFormats = setOf("", "", "")

// Only plain https URLs on a streamvsmov.com host, without user info or explicit port, are accepted.
private fun vsmovUri(value: String?): URI? = runCatching {
    // A null value becomes an empty string; parse errors are caught by runCatching and yield null.
    val uri = URI(value.orEmpty().trim())
    val host = uri.host.orEmpty()
    val matches = uri.scheme.equals("https", ignoreCase = true) &&
        uri.rawUserInfo == null &&
        uri.port == -1 &&
        vsmovHost.matches(host)

    uri.takeIf { matches }
}.getOrNull()

/**
 * The query and fragment are dropped because only the raw path is kept, and the host is
 * lower-cased.
 */
fun vsmovEmbedUrl(value: String?): String? {
    val uri = vsmovUri(value) ?: return null
    if (!embedPath.matches(uri.rawPath.orEmpty())) return null
    return "https://${uri.host.lowercase(Locale.ROOT)}${uri.rawPath.trimEnd(*charArrayOf())}"
}

/**
 * Only a link from the VSMOV provider with no m3u8 link of its own gets a direct lookup.
 */
fun vsmovDirectEmbed(providerCode: String?, linkM3u8: String?, linkEmbed: String?): String? {
    if (!providerCode.orEmpty().trim().equals(VsmovProvider, ignoreCase = true)) return null
    if (!linkM3u8.isNullOrBlank()) return null
    return vsmovEmbedUrl(linkEmbed)
}

fun acceptedVsmovSource(response: VsmovSourceResponse, embedUrl: String): VsmovDirectSource? {
    // The embed goes through vsmovEmbedUrl again, so it passes the same checks as when it was
    // chosen.
    val embed = vsmovUri(vsmovEmbedUrl(embedUrl)) ?: return null
    val master = vsmovUri(response.master) ?: return null
    if (master.rawFragment != null) return null

    val videoId = embedPath.matchEntire(embed.rawPath.orEmpty())
        ?.groupValues
        ?.get(1)
        ?.lowercase(Locale.ROOT)
    val masterId = masterPath.matchEntire(master.rawPath.orEmpty())
        ?.groupValues
        ?.get(1)
        ?.lowercase(Locale.ROOT)
    // Both ids are lower-cased, so letter case never causes a mismatch; a null masterId rejects.
    if (videoId == null || videoId != masterId) return null

    // Signed stream URLs must carry exactly the expiry and signature parameters; others no query at all.
    val hasSignature = master.rawPath.lowercase(Locale.ROOT).startsWith("/stream/")
    val queryNames = master.rawQuery
        .orEmpty()
        .split(*charArrayOf())
        .filter { it.isNotEmpty() }
        .map { it.substringBefore('=') }
        .sorted()
    // Names are sorted, so ?signature=a&expires=1 gives [expires, signature] and matches, while a
    // duplicate or extra name does not.
    val expectedQuery = if (hasSignature) listOf("expires", "signature") else emptyList()
    if (queryNames != expectedQuery) return null

    return VsmovDirectSource(
        master = master.toASCIIString(),
        signed = hasSignature,
        subtitles = acceptedVsmovSubtitles(response.subtitles)
    )
}

/**
 * Keeps tracks in order with a non-blank id, label and language, a listed format and a URL passing
 * vsmovUri.
 */
private fun acceptedVsmovSubtitles(tracks: List<SubtitleTrack>?): List<SubtitleTrack> =
    tracks.orEmpty()
        .filter { track ->
            track.id.isNotBlank() &&
                track.label.isNotBlank() &&
                track.language.isNotBlank() &&
                track.format in subtitleFormats &&
                vsmovUri(track.url) != null
        }
        .take(MaxVsmovSubtitles)

/**
 * Maps several three-letter codes onto shared values, so chi and zho compare equal when merging.
 */
private fun String.normalizedLanguage(): String = lowercase(Locale.ROOT).let {
    when (it) {
        "vie" -> ""
        "eng" -> ""
        "zho", "chi" -> ""
        else -> it
    }
}

fun mergeVsmovSubtitles(
    stored: List<SubtitleTrack>,
    remote: List<SubtitleTrack>
): List<SubtitleTrack> {
    val languages = stored.mapTo(mutableSetOf()) { it.language.normalizedLanguage() }
    val providerUrls = stored.mapTo(mutableSetOf()) { it.url }
    val hasDefault = stored.any { it.isDefault }
    // A remote track is dropped when its normalized language or exact URL already appears among
    // stored tracks.
    val providerOnly = remote
        .filter {
            it.language.normalizedLanguage() !in languages &&
                it.url !in providerUrls
        }
        .map { track ->
            track.copy(isDefault = !hasDefault && track.isDefault)
        }

    return stored + providerOnly
}

suspend fun requestVsmovSource(
    episodeId: String,
    embedUrl: String,
    api: SolneRoApi = SolneRoApi.create(),
    timeoutMs: Long = VSMOV_SOURCE_TIMEOUT_MS
): VsmovSourceResult {
    val normalizedEpisodeId = episodeId.trim()
    if (normalizedEpisodeId.isEmpty()) return VsmovSourceResult.Embed("source_error")

    return withTimeoutOrNull(timeoutMs) {
        try {
            val response = api.vsmovSource(normalizedEpisodeId)
            // A blank id in the reply is tolerated; only a different non-blank id rejects it.
            if (
                response.episodeId.isNotBlank() &&
                response.episodeId != normalizedEpisodeId
            ) {
                return@withTimeoutOrNull VsmovSourceResult.Embed("source_error")
            }
            val source = acceptedVsmovSource(response, embedUrl)
            source?.let(VsmovSourceResult::Direct)
                ?: VsmovSourceResult.Embed("source_error")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            VsmovSourceResult.Embed(if (e.code() == 404) "unavailable" else "source_error")
        } catch (e: Exception) {
            VsmovSourceResult.Embed("source_error")
        }
    } ?: VsmovSourceResult.Embed("timeout")
}
