/*
 * Builds playback requests for a movie from server and episode indexes. playbackRequest checks the
 * indexes, asks playbackSources for the selected source plus matching episodes on the other
 * servers as fallbacks, and adds a display title. The first-playable, next-episode, resume and
 * preview helpers all end in playbackRequest. Each source URL comes from resolvedPlaybackSource,
 * which tries a trimmed HLS link, then a stream derived from the embed, then an https embed.
 * Episodes on different servers are matched by slug or by a normalized number, and saved servers
 * by a normalized name.
 */
package me.solnero.tv.data

import java.net.URI

/**
 * The selected source always comes first and the fallbacks follow in server order. If the selected
 * server or episode is out of range or cannot be resolved, the result is empty, so fallbacks never
 * appear on their own.
 */
fun playbackSources(movie: Movie, selectedServer: Int, episodeIndex: Int): List<PlaybackSource> {
    if (movie.servers.isEmpty()) return emptyList()

    val selectedServerValue = movie.servers.getOrNull(selectedServer) ?: return emptyList()
    val selectedEpisode = selectedServerValue.taps.getOrNull(episodeIndex) ?: return emptyList()
    val selected = playbackSource(
        server = selectedServerValue,
        episode = selectedEpisode,
        serverIndex = selectedServer,
        episodeIndex = episodeIndex,
        isFallback = false,
    ) ?: return emptyList()

    val fallbacks = movie.servers.mapIndexedNotNull { rawIndex, server ->
        if (rawIndex == selectedServer) return@mapIndexedNotNull null
        // A server with no matching episode, or whose matched episode cannot be resolved, adds no
        // fallback.
        val nextEpisodeIndex = matchingEpisodeIndex(server, selectedEpisode, episodeIndex) ?: return@mapIndexedNotNull null
        playbackSource(
            server = server,
            episode = server.taps[nextEpisodeIndex],
            serverIndex = rawIndex,
            episodeIndex = nextEpisodeIndex,
            isFallback = true,
        )
    }

    // distinctBy keeps the first source with a given URL, so the selected source wins over a
    // fallback that shares its URL.
    return (listOf(selected) + fallbacks).distinctBy { it.url }
}

/**
 * Returns null when either index is out of range or no source resolves.
 */
fun playbackRequest(movie: Movie, serverIndex: Int, episodeIndex: Int, resumePositionMs: Long = 0L): PlaybackRequest? {
    val server = movie.servers.getOrNull(serverIndex) ?: return null
    val episode = server.taps.getOrNull(episodeIndex) ?: return null
    val sources = playbackSources(movie, serverIndex, episodeIndex)
    if (sources.isEmpty()) return null
    // A missing or blank name becomes a one-based label, so episode index 0 shows as "Tập 1".
    val episodeName = episode.name
        ?.takeIf { it.isNotBlank() }
        ?: "Tập ${episodeIndex + 1}"

    return PlaybackRequest(
        movie = movie,
        sources = sources,
        title = "${movie.name} · $episodeName",
        serverIndex = serverIndex,
        episodeIndex = episodeIndex,
        episodeSlug = episode.slug.orEmpty(),
        episodeName = episodeName,
        resumePositionMs = resumePositionMs,
    )
}

/**
 * Scans servers in order and each server's episodes in order, and returns the first position that
 * yields a request.
 */
fun firstPlayableRequest(movie: Movie): PlaybackRequest? {
    movie.servers.forEachIndexed { serverIndex, server ->
        server.taps.indices.forEach { episodeIndex ->
            playbackRequest(movie, serverIndex, episodeIndex)?.let { return it }
        }
    }
    return null
}

/**
 * Moves to the next episode on the same server only. After the last episode it returns null and
 * does not move to another server.
 */
fun nextPlaybackRequest(current: PlaybackRequest): PlaybackRequest? {
    val server = current.movie.servers.getOrNull(current.serverIndex) ?: return null
    val nextRawIndex = current.episodeIndex + 1
    if (nextRawIndex !in server.taps.indices) return null
    return playbackRequest(current.movie, current.serverIndex, nextRawIndex)
}

/**
 * The source that actually played may be a fallback on another server, so the next episode is
 * counted from that source's server and episode indexes.
 */
fun nextPlaybackRequest(current: PlaybackRequest, selectedSource: PlaybackSource): PlaybackRequest? {
    return nextPlaybackRequest(
        current.copy(
            serverIndex = selectedSource.serverIndex,
            episodeIndex = selectedSource.episodeIndex,
        ),
    )
}

/**
 * When a name is given and it no longer matches any server, the result is null. The saved position
 * is used only when the name is blank.
 */
fun resumePlaybackRequest(movie: Movie, entry: ContinueWatchingEntry): PlaybackRequest? {
    // A saved server name takes precedence over the saved server position.
    val serverIndex = if (entry.serverName.isNotBlank()) {
        movie.servers.indexOfFirst { server ->
            sameServerName(server.serverName.orEmpty(), entry.serverName)
        }.takeIf { it >= 0 }
    } else {
        entry.serverIndex.takeIf { it in movie.servers.indices }
    } ?: return null

    val server = movie.servers.getOrNull(serverIndex) ?: return null
    // A saved slug or name takes precedence over the saved index. A slug such as "tap-3" also
    // matches an episode named "Tập 3" through episodeNumber.
    val episodeIndex = if (entry.episodeSlug.isNotBlank() || entry.episodeName.isNotBlank()) {
        server.taps.indexOfFirst { episode ->
            episodeMatches(episode, entry.episodeSlug, entry.episodeName)
        }.takeIf { it >= 0 }
    } else {
        entry.episodeIndex.takeIf { it in server.taps.indices }
    } ?: return null

    return playbackRequest(movie, serverIndex, episodeIndex, entry.positionMs)
}

/**
 * A null entry starts at the first playable episode. An entry that no longer resolves gives null
 * and does not fall back to the start.
 */
fun previewPlaybackRequest(movie: Movie, resumeEntry: ContinueWatchingEntry?): PlaybackRequest? {
    return if (resumeEntry == null) {
        firstPlayableRequest(movie)
    } else {
        resumePlaybackRequest(movie, resumeEntry)
    }
}

private fun sameServerName(left: String, right: String): Boolean {
    return normalizedServerName(left) == normalizedServerName(right)
}

/**
 * For example, "Vicdn (HD)" becomes "vicdn hd" and then "vc hd", which matches "VC · HD" after the
 * dot and the extra spaces are removed.
 */
private fun normalizedServerName(value: String): String {
    val normalized = value
        .lowercase()
        .replace('·', ' ')
        .replace('(', ' ')
        .replace(')', ' ')
        .replace(Regex("\\s+"), " ")
        .trim()
    return when {
        normalized.startsWith("vicdn") -> normalized.replaceFirst("vicdn", "vc")
        normalized.startsWith("nguonc") -> normalized.replaceFirst("nguonc", "nc")
        else -> normalized
    }
}

/**
 * Slug or number matches come first. The same index is used only when the target has neither a
 * slug nor a name, and only if that index exists on this server.
 */
private fun matchingEpisodeIndex(server: MovieServer, target: Episode, fallbackIndex: Int): Int? {
    val targetSlug = target.slug.orEmpty()
    val targetName = target.name.orEmpty()
    server.taps.indexOfFirst { candidate ->
        episodeMatches(candidate, targetSlug, targetName)
    }.takeIf { it >= 0 }?.let { return it }

    if (targetSlug.isBlank() && targetName.isBlank() && fallbackIndex in server.taps.indices) {
        return fallbackIndex
    }
    return null
}

/**
 * An exact slug match ignoring case wins. Otherwise each side takes its number from the slug, or
 * from the name if the slug gives none. Two blank numbers never count as a match.
 */
private fun episodeMatches(episode: Episode, targetSlug: String, targetName: String): Boolean {
    val candidateSlug = episode.slug.orEmpty()
    if (targetSlug.isNotBlank() && candidateSlug.equals(targetSlug, ignoreCase = true)) return true
    val targetNumber = episodeNumber(targetSlug).ifBlank { episodeNumber(targetName) }
    val candidateNumber = episodeNumber(candidateSlug).ifBlank { episodeNumber(episode.name.orEmpty()) }
    return targetNumber.isNotBlank() && targetNumber == candidateNumber
}

/**
 * Gives a canonical number or an empty string. For example, "Tập 05" gives "5", "ep-12.50" gives
 * "12.5", "01,0" gives "1", "000" gives "0", and "Trailer" gives "".
 */
private fun episodeNumber(value: String): String {
    return Regex(
        pattern = "^(?:(?:tap|tập|episode|ep)[ ._-]*)?(\\d+)(?:[.,](\\d+))?$",
        option = RegexOption.IGNORE_CASE,
    ).matchEntire(value.trim())
        ?.let { match ->
            val integer = match.groupValues[1].trimStart('0').ifEmpty { "0" }
            val fraction = match.groupValues[2].trimEnd('0')
            if (fraction.isEmpty()) integer else "$integer.$fraction"
        }
        .orEmpty()
}

fun playbackUrl(episode: Episode, providerCode: String? = null): String? {
    return resolvedPlaybackSource(episode, providerCode)?.url
}

private fun playbackSource(
    server: MovieServer,
    episode: Episode,
    serverIndex: Int,
    episodeIndex: Int,
    isFallback: Boolean,
): PlaybackSource? {
    // An unresolvable episode gives no source at all. For a fallback this drops the server; for
    // the selected episode it empties the whole list.
    val resolved = resolvedPlaybackSource(episode, server.providerCode) ?: return null
    val serverName = server.serverName
        ?.takeIf { it.isNotBlank() }
        ?: "Máy chủ ${serverIndex + 1}"
    // A blank episode id becomes null. Skip segments are kept only when enabled, starting at zero
    // or later and ending after they start, so a segment from 10 to 5 is dropped.
    return PlaybackSource(
        serverName = serverName,
        url = resolved.url,
        episodeId = episode.id?.trim()?.takeIf { it.isNotEmpty() },
        kind = resolved.kind,
        serverIndex = serverIndex,
        episodeIndex = episodeIndex,
        isFallback = isFallback,
        subtitles = episode.subtitles.orEmpty(),
        skipSegments = episode.skipSegments.orEmpty().filter { segment ->
            segment.enabled &&
                segment.startSeconds >= 0.0 &&
                segment.endSeconds > segment.startSeconds
        },
        isKkphim = isKkphimSource(
            providerCode = server.providerCode,
            streamUrl = episode.linkM3u8,
            embedUrl = episode.linkEmbed,
        ),
        vsmovEmbed = vsmovDirectEmbed(
            providerCode = server.providerCode,
            linkM3u8 = episode.linkM3u8,
            linkEmbed = episode.linkEmbed,
        ),
    )
}

/**
 * Returns null when there is no HLS link and the embed is missing, blank, KKPhim-only or not an
 * https URL with a host.
 */
private fun resolvedPlaybackSource(episode: Episode, providerCode: String?): ResolvedPlaybackSource? {
    // A non-blank HLS link wins even when an embed is also present.
    episode.linkM3u8?.trim()?.takeIf { it.isNotEmpty() }?.let { hls ->
        return ResolvedPlaybackSource(hls, PlaybackSourceKind.HLS)
    }
    val embed = episode.linkEmbed?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    phimapiEmbedStreamUrl(embed)?.let { stream ->
        return ResolvedPlaybackSource(stream, PlaybackSourceKind.HLS)
    }
    // This check runs after stream derivation, so a KKPhim embed that yields a stream still plays
    // as HLS.
    if (isKkphimSource(providerCode, episode.linkM3u8, embed)) {
        // KKPhim embeds without a resolvable stream are not played as embeds.
        return null
    }
    // A URI parse failure is caught and counts as false. An http URL or a relative path is
    // rejected.
    return if (
        runCatching {
            val uri = URI(embed)
            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
        }.getOrDefault(false)
    ) {
        ResolvedPlaybackSource(embed, PlaybackSourceKind.EMBED)
    } else {
        null
    }
}
