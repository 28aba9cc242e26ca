/*
 * Asks the website API for a replacement HLS link for a Kkphim episode and sorts the outcome into
 * Granted, Refused or Failed. shouldAskKkRelay decides whether to ask at all. requestKkRelay calls
 * the API under a timeout. acceptedKkRelayUrl then checks the returned link before it is granted.
 */
package me.solnero.tv.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import me.solnero.tv.ui.PlayerFailureAction

import retrofit2.HttpException

internal const val KK_RELAY_TIMEOUT_MS = 6_000L

/**
 * Asks only once per request and only while no relay is active, so a failing relay cannot trigger
 * a loop of new requests.
 */
internal fun PlaybackSource.shouldAskKkRelay(
    relayActive: Boolean,
    usedForCurrentRequest: Boolean,
    failureAction: PlayerFailureAction,
): Boolean =
    isKkphim &&
        kind == PlaybackSourceKind.HLS &&
        !episodeId.isNullOrBlank() &&
        !relayActive &&
        !usedForCurrentRequest &&
        failureAction == PlayerFailureAction.WAIT_FOR_VIEWER

/**
 * Only these four codes mean the server refused; for example 500 or 401 ends as Failed instead.
 */
internal fun kkRelayRefusedStatus(code: Int): Boolean = code in setOf(403, 404, 409, 410)

internal fun acceptedKkRelayUrl(
    episodeId: String,
    response: EpisodePlaybackUrl,
    isFirstPartyHost: (String) -> Boolean,
): String? {
    // A blank id in the response is tolerated; only a different, non-blank id rejects it.
    if (response.episodeId.isNotBlank() && response.episodeId != episodeId) return null
    val linkM3u8 = response.linkM3u8.trim()
    if (!isProtectedHlsUrl(linkM3u8)) return null
    val uri = runCatching { URI(linkM3u8) }.getOrNull() ?: return null
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
    // Hosts are lowercased before the first-party check, so "CDN.Example" and "cdn.example" are
    // treated alike.
    return linkM3u8.takeIf { host.isNotEmpty() && isFirstPartyHost(host) }
}

internal suspend fun requestKkRelay(
    episodeId: String,
    api: SolneRoWebsiteApi = SolneRoWebsiteApi.create(),
    isFirstPartyHost: (String) -> Boolean = DomainConfigRepository::isFirstPartyHost,
    timeoutMs: Long = KK_RELAY_TIMEOUT_MS,
): KkRelayResult {
    val id = episodeId.trim()
    if (id.isEmpty()) return KkRelayResult.Failed
    return try {
        // A timeout returns null here and becomes Failed rather than throwing.
        val response = withTimeoutOrNull(timeoutMs) { api.kkRelay(id) }
            ?: return KkRelayResult.Failed
        acceptedKkRelayUrl(id, response, isFirstPartyHost)?.let(KkRelayResult::Granted)
            ?: KkRelayResult.Failed
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being swallowed as Failed.
        throw cancelled
    } catch (httpFailure: HttpException) {
        if (kkRelayRefusedStatus(httpFailure.code())) KkRelayResult.Refused else KkRelayResult.Failed
    } catch (failure: Exception) {
        KkRelayResult.Failed
    }
}
