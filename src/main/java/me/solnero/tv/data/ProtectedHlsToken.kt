/*
 * Recognises proxy HLS URLs that carry a sealed, expiring token and works out when to refresh
 * them; the delay and boolean helpers both depend on the expiry parser.
 */
package me.solnero.tv.data

import java.net.URI

/**
 * Group 1 is a ten-digit expiry in seconds; the rest must be 40 to 12000 URL-safe characters.
 */
private val SealedHlsTokenPattern = Regex("""^v1\.(\d{10})\.[A-Za-z0-9_-]{40,12000}$""")

fun protectedHlsTokenExpiresAtMs(url: String): Long? = runCatching {
    val uri = URI(url)
    val query = uri.rawQuery
    // Only a lone t= query on /proxy_m3u8 qualifies; extra parameters, user info or a fragment
    // reject it.
    if (uri.scheme !in setOf("http", "https") ||
        uri.rawUserInfo != null ||
        uri.rawFragment != null ||
        uri.path != "/proxy_m3u8" ||
        query == null ||
        !query.startsWith("t=") ||
        '&' in query
    ) return@runCatching null
    val groups = SealedHlsTokenPattern.matchEntire(query.removePrefix("t="))?.groupValues
    val seconds = groups?.getOrNull(1)?.toLongOrNull() ?: return@runCatching null
    seconds * 1_000L
}.getOrNull()

fun protectedHlsRefreshDelayMs(
    url: String,
    nowMs: Long = System.currentTimeMillis(),
    leadMs: Long = 30_000L,
    minimumDelayMs: Long = 1_000L,
): Long? {
    val expiresAtMs = protectedHlsTokenExpiresAtMs(url) ?: return null
    // Example: expiry 100000, now 50000 gives 20000 ms; a passed expiry clamps to 1000.
    return (expiresAtMs - nowMs - leadMs).coerceAtLeast(minimumDelayMs)
}

fun isProtectedHlsUrl(url: String): Boolean = protectedHlsTokenExpiresAtMs(url) != null
