/*
 * The rules of the runtime domain config: which config text is accepted (bundled, cached, fetched
 * or signed), which of two configs wins, where a refresh asks, how a config on this machine's
 * loopback host is rebased, how a request URL moves onto the active base, and how first-party
 * URLs (media, subtitles, the update APK) resolve against the current config. A base URL must be
 * https, or http on a loopback host.
 */
package me.solnero.tv.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 64 × 1024 = 65,536 characters, the same bound as a fetched config body.
 */
internal const val MaxConfigLength = 64 * 1024

private val loopbackIpv4 = Regex("^127(?:\\.\\d{1,3}){3}$")

private val configMoshi = Moshi.Builder()
    .addLast(KotlinJsonAdapterFactory())
    .build()
private val runtimeConfigAdapter = configMoshi.adapter(RuntimeDomainConfig::class.java)
private val envelopeAdapter = configMoshi.adapter(ClientConfigEnvelope::class.java)
private val signedConfigAdapter = configMoshi.adapter(SignedClientConfig::class.java)

/**
 * Null when the text is no config, its schema is not 1, its version is not above 0, or one of its
 * URLs breaks the base URL rule (cdn and HLS gateway bases may be empty). With enforceSize, text
 * over 65,536 characters is refused before parsing.
 */
fun parseDomainConfig(json: String, enforceSize: Boolean): RuntimeDomainConfig? {
    if (enforceSize && json.length > MaxConfigLength) return null
    return runCatching { runtimeConfigAdapter.fromJson(json) }.getOrNull()?.takeIf { it.isValid() }
}

/**
 * Takes an envelope ({status, data, signed}) or a bare signed object. A signed config counts only
 * when verifySignedClientConfig passes with the trusted keys, and its payload must then parse as a
 * config; plain data is refused when the trust requires a signature.
 */
fun parseClientConfig(content: String, enforceSize: Boolean, trust: ClientConfigTrust): RuntimeDomainConfig? {
    if (enforceSize && content.length > MaxConfigLength) return null
    val envelope = runCatching { envelopeAdapter.fromJson(content) }.getOrNull() ?: return null
    val signed = envelope.signed
        ?: runCatching { signedConfigAdapter.fromJson(content) }.getOrNull()?.takeIf { it.format.isNotEmpty() }
    if (signed != null) {
        return verifySignedClientConfig(signed, trust.publicKeys)?.let { parseDomainConfig(it, enforceSize) }
    }
    if (trust.requireSignature) return null
    return envelope.data?.takeIf { it.isValid() }
}

/**
 * The candidate wins only with a higher configVersion; an equal or older one keeps current.
 */
fun selectRuntimeConfig(current: RuntimeDomainConfig, candidate: RuntimeDomainConfig?): RuntimeDomainConfig =
    if (candidate != null && candidate.configVersion > current.configVersion) candidate else current

/**
 * The current config's bootstrap URLs first, then the bundled ones, each once.
 */
fun bootstrapCandidates(current: RuntimeDomainConfig, bundled: RuntimeDomainConfig): List<String> =
    (current.bootstrapUrls + bundled.bootstrapUrls).distinct()

/**
 * Asks the sources in order and stops at the first config that is not older than current; an
 * older one, such as a stale mirror's, is passed over. Null when no source gives one.
 */
fun discoverDomainConfig(
    candidates: List<String>,
    current: RuntimeDomainConfig,
    fetch: (String) -> RuntimeDomainConfig?,
): RuntimeDomainConfig? =
    candidates.asSequence()
        .mapNotNull(fetch)
        .firstOrNull { it.configVersion >= current.configVersion }

/**
 * A config whose API or website base is on a loopback host (a server on this machine) keeps those
 * bases, and each of its other base and bootstrap URLs that still points at the fallback API or
 * website base moves onto its own API or website base. Any other config stays as it is. Either
 * way the result is checked as parseDomainConfig checks a config; null drops it.
 */
fun rebaseLoopbackRuntimeConfig(
    config: RuntimeDomainConfig,
    fallbackApiBaseUrl: String,
    fallbackWebBaseUrl: String,
    enforceSize: Boolean,
): RuntimeDomainConfig? {
    val loopback = listOf(config.apiBaseUrl, config.webBaseUrl).any { it.toHttpUrlOrNull()?.isLoopback == true }
    fun String.rebased(): String =
        if (isEmpty()) this else movedOnto(config.apiBaseUrl, listOf(fallbackApiBaseUrl))
            ?: movedOnto(config.webBaseUrl, listOf(fallbackWebBaseUrl))
            ?: this
    val rebased = if (!loopback) config else config.copy(
        uploadBaseUrl = config.uploadBaseUrl.rebased(),
        mediaBaseUrl = config.mediaBaseUrl.rebased(),
        cdnBaseUrl = config.cdnBaseUrl.rebased(),
        hlsGatewayBaseUrl = config.hlsGatewayBaseUrl.rebased(),
        bootstrapUrls = config.bootstrapUrls.map { it.rebased() },
    )
    return parseDomainConfig(runtimeConfigAdapter.toJson(rebased), enforceSize)
}

/**
 * Scheme, host and port come from activeUrl; the path below fallbackUrl's path goes below
 * activeUrl's path, and the query stays.
 */
fun HttpUrl.rewriteRuntimeUrl(fallbackUrl: HttpUrl, activeUrl: HttpUrl): HttpUrl {
    val fallbackPath = fallbackUrl.encodedPath.trimEnd('/')
    val relativePath = if (fallbackPath.isNotEmpty() && (encodedPath == fallbackPath || encodedPath.startsWith("$fallbackPath/"))) {
        encodedPath.removePrefix(fallbackPath)
    } else {
        encodedPath
    }
    return newBuilder()
        .scheme(activeUrl.scheme)
        .host(activeUrl.host)
        .port(activeUrl.port)
        .encodedPath(activeUrl.encodedPath.trimEnd('/') + relativePath.ifEmpty { "/" })
        .build()
}

/**
 * True when this host (any case, a trailing dot ignored) is the host of one of the config's base
 * URLs or legacy origins.
 */
fun String.isFirstPartyHost(config: RuntimeDomainConfig): Boolean {
    val host = trim().trimEnd('.').lowercase(Locale.ROOT)
    if (host.isEmpty()) return false
    return (
        listOf(config.webBaseUrl, config.apiBaseUrl, config.uploadBaseUrl, config.mediaBaseUrl, config.cdnBaseUrl, config.hlsGatewayBaseUrl) +
            config.legacyWebOrigins + config.legacyApiOrigins + config.legacyMediaOrigins
        ).any { it.toHttpUrlOrNull()?.host == host }
}

/**
 * Blank gives null. A relative URL resolves against mediaBaseUrl, and one on a legacy API or media
 * host moves onto it; any other value comes back trimmed.
 */
fun resolveFirstPartyMediaUrl(value: String, config: RuntimeDomainConfig): String? {
    val trimmed = value.trim().takeIf { it.isNotEmpty() } ?: return null
    return trimmed.movedOnto(config.mediaBaseUrl, config.legacyApiOrigins + config.legacyMediaOrigins) ?: trimmed
}

/**
 * The URLs to try in order. A relative URL, or one on a legacy host, is tried on mediaBaseUrl and
 * then on uploadBaseUrl; any other http(s) URL as it is. Blank or unusable text gives none.
 */
fun resolveFirstPartySubtitleUrls(rawUrl: String, config: RuntimeDomainConfig): List<String> {
    val trimmed = rawUrl.trim().takeIf { it.isNotEmpty() } ?: return emptyList()
    val legacyOrigins = config.legacyWebOrigins + config.legacyApiOrigins + config.legacyMediaOrigins
    val onFirstParty = listOfNotNull(
        trimmed.movedOnto(config.mediaBaseUrl, legacyOrigins),
        trimmed.movedOnto(config.uploadBaseUrl, legacyOrigins),
    ).distinct()
    return onFirstParty.ifEmpty { listOfNotNull(trimmed.toHttpUrlOrNull()?.toString()) }
}

/**
 * A relative URL resolves against apiBaseUrl; one on a legacy host moves onto the current API or
 * website base. The result must be https; http passes with allowCleartext or on a loopback host.
 */
fun resolveAppUpdateUrl(value: String, config: RuntimeDomainConfig, allowCleartext: Boolean): String? {
    val trimmed = value.trim().takeIf { it.isNotEmpty() } ?: return null
    val url = (
        trimmed.movedOnto(config.apiBaseUrl, config.legacyApiOrigins + config.legacyMediaOrigins)
            ?: trimmed.movedOnto(config.webBaseUrl, config.legacyWebOrigins)
            ?: trimmed
        ).toHttpUrlOrNull() ?: return null
    return url.takeIf { it.isHttps || allowCleartext || it.isLoopback }?.toString()
}

private val HttpUrl.isLoopback: Boolean
    get() = host == "localhost" || host == "::1" || loopbackIpv4.matches(host)

/**
 * https, or http on a loopback host, with a host and no user, query or fragment.
 */
private fun String.isBaseUrl(): Boolean {
    val url = toHttpUrlOrNull() ?: return false
    return (url.isHttps || url.isLoopback) &&
        url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null
}

/**
 * A list that came from JSON may hold a null despite its type, so a failure counts as invalid.
 */
private fun RuntimeDomainConfig.isValid(): Boolean = runCatching {
    schemaVersion == 1 && configVersion > 0 &&
        listOf(webBaseUrl, apiBaseUrl, uploadBaseUrl, mediaBaseUrl).all { it.isBaseUrl() } &&
        listOf(cdnBaseUrl, hlsGatewayBaseUrl).all { it.isEmpty() || it.isBaseUrl() } &&
        (bootstrapUrls + legacyWebOrigins + legacyApiOrigins + legacyMediaOrigins).all { it.isBaseUrl() }
}.getOrDefault(false)

/**
 * A relative URL resolves against baseUrl, and an absolute one whose host is the host of one of
 * origins keeps its path and query on baseUrl. Null for any other URL or text. A base without a
 * path gives its result without a trailing slash.
 */
private fun String.movedOnto(baseUrl: String, origins: List<String>): String? {
    val base = baseUrl.toHttpUrlOrNull() ?: return null
    val absolute = toHttpUrlOrNull()
    val moved = if (absolute == null) {
        base.resolve(this)
    } else {
        val origin = origins.mapNotNull { it.toHttpUrlOrNull() }.firstOrNull { it.host == absolute.host } ?: return null
        absolute.rewriteRuntimeUrl(origin, base)
    } ?: return null
    val text = moved.toString()
    return if (moved.encodedPath == "/" && moved.query == null && !baseUrl.endsWith("/") && !endsWith("/")) text.removeSuffix("/") else text
}
