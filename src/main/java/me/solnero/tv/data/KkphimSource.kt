/*
 * Recognises Kkphim sources by provider code or URL host, and pulls the stream address out of a
 * phimapi player embed link. Both rely on urlHost, which normalises any URL text to a lowercase
 * host or "".
 */
package me.solnero.tv.data

import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

private const val KkphimPlayerHost = "player.phimapi.com"

private val KkphimStreamHost = Regex("")

private fun urlHost(value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) return ""
    // A protocol-relative "//Player.PhimAPI.com/x" gains https so URI can parse it, giving
    // "player.phimapi.com".
    val url = if (trimmed.startsWith("//")) "https:$trimmed" else trimmed
    // If URI fails or has no host, URL is tried; if both fail, the result is "".
    return (runCatching { URI(url).host }.getOrNull()
        ?: runCatching { URL(url).host }.getOrNull())
        .orEmpty()
        .lowercase(Locale.ROOT)
}

fun isKkphimSource(
    providerCode: String?,
    streamUrl: String?,
    embedUrl: String?,
): Boolean {
    val code = providerCode?.trim()?.lowercase(Locale.ROOT)
    if (code == "") return true
    // The embed host must equal the player host exactly; a subdomain does not match here.
    return urlHost(embedUrl) == KkphimPlayerHost ||
        KkphimStreamHost.containsMatchIn(urlHost(streamUrl))
}

fun phimapiEmbedStreamUrl(embedUrl: String?): String? {
    val trimmed = embedUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return runCatching {
        val uri = URI(trimmed)
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        // Accepts phimapi.com and its subdomains, such as player.phimapi.com, but not
        // notphimapi.com.
        if (host == "phimapi.com" || host.endsWith(".phimapi.com")) {
            val path = uri.path.orEmpty()
            if (path.contains("player")) {
                val rawUrl = uri.rawQuery.orEmpty().split(*charArrayOf()).firstNotNullOfOrNull { pair ->
                    val parts = pair.split(*charArrayOf(), limit = 2)
                    // Pairs whose key is not "url" are skipped; the first matching pair wins.
                    parts.firstOrNull().takeIf { it == "url" } ?: return@firstNotNullOfOrNull null
                    URLDecoder.decode(parts.getOrNull(1).orEmpty(), "UTF-8")
                }
                rawUrl
            } else null
        } else null
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
