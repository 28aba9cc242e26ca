/*
 * Pure helpers for a detail screen's selection state. They split an episode list into fixed-size
 * batches, map an episode to its batch, and choose which episode or server gets focus. They also
 * clamp stale indices and rebuild the chosen server and episode from remembered names after the
 * lists change. None of them keeps state: callers pass in the current counts, playable indices and
 * loading flags.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.Episode
import me.solnero.tv.data.MovieServer

internal const val DETAIL_EPISODE_BATCH_SIZE = 10

/**
 * Every index lands in exactly one half-open batch, and the batch count rounds up, so 25 episodes
 * at size 10 give three batches: [0,10), [10,20) and [20,25).
 */
internal fun detailEpisodeBatches(
    episodeCount: Int,
    batchSize: Int = DETAIL_EPISODE_BATCH_SIZE,
): List<DetailEpisodeBatch> {
    require(batchSize > 0) { "batchSize must be positive" }
    if (episodeCount <= 0) return emptyList()
    val batchCount = ((episodeCount - 1) / batchSize) + 1
    return List(batchCount) { index ->
        val start = index * batchSize
        DetailEpisodeBatch(
            index = index,
            startInclusive = start,
            endExclusive = minOf(start + batchSize, episodeCount),
        )
    }
}

/**
 * Indices are clamped before dividing, so with 25 episodes an index of 57 maps to batch 2 and -3
 * maps to batch 0. The result is -1 only when there are no episodes.
 */
internal fun detailEpisodeBatchIndex(
    episodeIndex: Int,
    episodeCount: Int,
    batchSize: Int = DETAIL_EPISODE_BATCH_SIZE,
): Int {
    require(batchSize > 0) { "batchSize must be positive" }
    if (episodeCount <= 0) return -1
    return episodeIndex.coerceIn(0, episodeCount - 1) / batchSize
}

/**
 * The current selection is kept only if it lies in the batch and is playable. Otherwise the first
 * playable index inside the batch is used, or -1 if there is none.
 */
internal fun detailEpisodeFocusInBatch(
    selectedEpisode: Int,
    playableIndices: List<Int>,
    batch: DetailEpisodeBatch?,
): Int {
    if (batch == null) return -1
    val rows = batch.startInclusive until batch.endExclusive
    return when {
        selectedEpisode in rows && selectedEpisode in playableIndices -> selectedEpisode
        else -> playableIndices.firstOrNull { it in rows } ?: -1
    }
}

/**
 * While loading, or when there are no servers, the index is left alone so a remembered choice
 * survives until the list arrives. Otherwise an out-of-range index resets to 0.
 */
internal fun normalizedDetailServerIndex(
    currentIndex: Int,
    serverCount: Int,
    loading: Boolean,
): Int = when {
    loading || serverCount <= 0 -> currentIndex
    currentIndex in 0 until serverCount -> currentIndex
    else -> 0
}

/**
 * Unlike servers, an out-of-range or negative episode index becomes -1, meaning no selection,
 * rather than 0.
 */
internal fun normalizedDetailEpisodeIndex(
    currentIndex: Int,
    episodeCount: Int,
    loading: Boolean,
): Int = when {
    loading -> currentIndex
    currentIndex < 0 -> -1
    currentIndex < episodeCount -> currentIndex
    else -> -1
}

internal fun preferredEpisodeFocusIndex(selectedIndex: Int, playableIndices: List<Int>): Int = when {
    selectedIndex in playableIndices -> selectedIndex
    else -> playableIndices.firstOrNull() ?: -1
}

/**
 * Focus goes to an episode or a server only when a restore was requested, and a playable episode
 * wins over a server.
 */
internal fun detailInitialFocusTarget(
    restoreEpisodeRequested: Boolean,
    hasPlayableEpisode: Boolean,
    serverCount: Int,
): DetailInitialFocusTarget = when {
    restoreEpisodeRequested && hasPlayableEpisode -> DetailInitialFocusTarget.EPISODE
    restoreEpisodeRequested && serverCount > 0 -> DetailInitialFocusTarget.SERVER
    else -> DetailInitialFocusTarget.BACK
}

/**
 * Each key joins six fields after trimming and lowercasing them, so servers that differ only in
 * case or spacing share an identity. A counter per identity keeps the keys unique: two identical
 * servers get "...#0" and "...#1".
 */
internal fun stableDetailServerKeys(servers: List<MovieServer>): List<String> {
    val duplicateCounts = mutableMapOf<String, Int>()
    return servers.mapIndexed { index, server ->
        val identity = listOf(
            server.providerCode,
            server.serverCode,
            server.trackType,
            server.serverVariantName,
            server.providerName,
            server.serverName,
        ).joinToString(separator = "|") { value -> value.orEmpty().trim().lowercase() }
            // Fall back to the position when every identity field is empty.
            .takeUnless { joined -> joined.all { it == '|' } }
            ?: "server-$index"
        // The counter is read before it is bumped, so the first occurrence of an identity is
        // numbered 0.
        val occurrence = duplicateCounts.getOrDefault(identity, 0)
        duplicateCounts[identity] = occurrence + 1
        "$identity#$occurrence"
    }
}

/**
 * A blank preferred name only normalizes the fallback. The fallback is checked before searching,
 * so when several servers share a name the one already chosen stays selected instead of jumping to
 * the first match.
 */
internal fun resolvedDetailServerIndex(
    servers: List<MovieServer>,
    preferredName: String,
    fallbackIndex: Int,
): Int {
    val normalizedPreferred = preferredName.trim()
    if (normalizedPreferred.isEmpty()) {
        return normalizedDetailServerIndex(fallbackIndex, servers.size, loading = false)
    }
    val fallbackName = servers.getOrNull(fallbackIndex)?.serverName.orEmpty().trim()
    if (fallbackName.equals(normalizedPreferred, ignoreCase = true)) return fallbackIndex
    val preferredIndex = servers.indexOfFirst { server ->
        server.serverName.orEmpty().trim().equals(normalizedPreferred, ignoreCase = true)
    }
    return if (preferredIndex >= 0) {
        preferredIndex
    } else {
        normalizedDetailServerIndex(fallbackIndex, servers.size, loading = false)
    }
}

internal fun resolvedDetailEpisodeIndex(
    server: MovieServer?,
    preferredSlug: String,
    preferredName: String,
    fallbackIndex: Int,
): Int {
    val episodes = server?.taps.orEmpty()
    fun matchesPreferredEpisode(episode: Episode): Boolean =
        preferredSlug.isNotBlank() && episode.slug.equals(preferredSlug, ignoreCase = true) ||
            preferredName.isNotBlank() && episode.name.equals(preferredName, ignoreCase = true)

    // The fallback is kept if it matches the slug or the name; otherwise the first match is used.
    // With no match, the result is the normalized fallback, which gives -1 when it is out of
    // range.
    if (episodes.getOrNull(fallbackIndex)?.let(::matchesPreferredEpisode) == true) return fallbackIndex
    return episodes.indexOfFirst(::matchesPreferredEpisode)
        .takeIf { it >= 0 }
        ?: normalizedDetailEpisodeIndex(fallbackIndex, episodes.size, loading = false)
}

/**
 * Only auto-repeated key-down events on a vertical direction qualify, so a first press, with a
 * repeat count of 0, always returns false.
 */
internal fun shouldConsumeRepeatedDetailVerticalMove(
    isVerticalDirection: Boolean,
    isKeyDown: Boolean,
    repeatCount: Int,
): Boolean = isVerticalDirection && isKeyDown && repeatCount > 0
