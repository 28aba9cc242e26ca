/*
 * Keeps a continue-watching list and a favorites list on the device as JSON strings in
 * SharedPreferences, and exposes each list as a StateFlow that is filled once from storage when
 * the object is built. Every change builds a new list, sets it on the flow, and then writes the
 * whole list back with apply. Recording progress, marking a title finished and toggling a favorite
 * all go through the two private write methods. After startup, those are the only code that
 * touches storage. Two top-level helpers dedupe continue-watching lists and merge a remote list
 * with pending local entries.
 */
package me.solnero.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class TvLibrary(context: Context) {
    private val preferences = context.getSharedPreferences("dao_phim_tv_library", Context.MODE_PRIVATE)

    /**
     * Property initializers run in declaration order, so preferences must stay declared above this
     * line, or the read would see an uninitialized field.
     */
    private val mutableContinueWatching = MutableStateFlow(readContinueWatching())
    val continueWatching: StateFlow<List<ContinueWatchingEntry>> = mutableContinueWatching.asStateFlow()

    private val mutableFavorites = MutableStateFlow(readFavorites())
    val favorites: StateFlow<List<Movie>> = mutableFavorites.asStateFlow()

    fun recordProgress(request: PlaybackRequest, source: PlaybackSource, positionMs: Long, durationMs: Long) {
        // Ignore progress under 5s or when the duration is unknown
        if (positionMs < 5_000L || durationMs <= 0L) return
        // For example, 1,800,000 ms watched of 3,600,000 ms gives 0.5.
        val progress = positionMs.toFloat() / durationMs
        // Any older entry for the same slug is removed here, so the new entry replaces it instead
        // of duplicating it.
        val existing = mutableContinueWatching.value.filterNot { it.movie.slug == request.movie.slug }

        // Nearly finished titles are dropped from the list
        if (progress >= 0.96f) {
            writeContinueWatching(existing)
            return
        }

        // A negative index on the source means it is not set, so the request's index is used
        // instead; episodes are emptied before the movie is stored.
        val entry = ContinueWatchingEntry(
            movie = request.movie.copy(servers = emptyList()),
            title = request.title,
            serverIndex = source.serverIndex.takeIf { it >= 0 } ?: request.serverIndex,
            episodeIndex = source.episodeIndex.takeIf { it >= 0 } ?: request.episodeIndex,
            serverName = source.serverName,
            episodeSlug = request.episodeSlug,
            episodeName = request.episodeName,
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAt = System.currentTimeMillis()
        )
        // The new entry goes first, and taking 19 older entries keeps the total at 20; the write
        // still re-sorts by updatedAt.
        writeContinueWatching(listOf(entry) + existing.take(MAX_CONTINUE_WATCHING - 1))
    }

    fun markFinished(movieSlug: String) {
        writeContinueWatching(mutableContinueWatching.value.filterNot { it.movie.slug == movieSlug })
    }

    fun toggleFavorite(movie: Movie) {
        val current = mutableFavorites.value
        if (current.any { it.slug == movie.slug }) {
            writeFavorites(current.filterNot { it.slug == movie.slug }.take(MAX_FAVORITES))
        } else {
            // A new favorite is placed at the front, so once there are more than 50, the oldest
            // ones at the end are cut off.
            writeFavorites((listOf(movie.copy(servers = emptyList())) + current).take(MAX_FAVORITES))
        }
    }

    fun isFavorite(slug: String): Boolean = mutableFavorites.value.any { it.slug == slug }

    private fun writeContinueWatching(entries: List<ContinueWatchingEntry>) {
        // Cleaning drops blank slugs, sorts newest first, keeps one entry per slug and caps the
        // list at 20 before anything is published or stored.
        val cleaned = uniqueContinueWatching(entries)
        mutableContinueWatching.value = cleaned
        val array = JSONArray()
        cleaned.forEach { entry ->
            array.put(JSONObject().apply {
                put("movie", movieToJson(entry.movie))
                put("title", entry.title)
                put("serverIndex", entry.serverIndex)
                put("episodeIndex", entry.episodeIndex)
                put("serverName", entry.serverName)
                put("episodeSlug", entry.episodeSlug)
                put("episodeName", entry.episodeName)
                put("positionMs", entry.positionMs)
                put("durationMs", entry.durationMs)
                put("updatedAt", entry.updatedAt)
            })
        }
        // apply writes in the background, so the flow already shows the new list before the disk
        // write finishes.
        preferences.edit().putString(KEY_CONTINUE, array.toString()).apply()
    }

    private fun readContinueWatching(): List<ContinueWatchingEntry> {
        val raw = preferences.getString(KEY_CONTINUE, null) ?: return emptyList()
        // Any parse failure throws away the whole stored list and starts from empty rather than
        // crashing.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Array items that are not objects, or that lack a movie object, are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val movie = item.optJSONObject("movie")?.let { movieFromJson(it) } ?: continue
                    add(
                        ContinueWatchingEntry(
                            movie = movie,
                            title = item.optString("title"),
                            serverIndex = item.optInt("serverIndex"),
                            episodeIndex = item.optInt("episodeIndex"),
                            serverName = item.optString("serverName"),
                            episodeSlug = item.optString("episodeSlug"),
                            episodeName = item.optString("episodeName"),
                            positionMs = item.optLong("positionMs"),
                            durationMs = item.optLong("durationMs"),
                            updatedAt = item.optLong("updatedAt")
                        )
                    )
                }
            }.filter { it.movie.slug.isNotBlank() }
                .sortedByDescending { it.updatedAt }
                .distinctBy { it.movie.slug }
        }.getOrDefault(emptyList())
    }

    private fun writeFavorites(entries: List<Movie>) {
        mutableFavorites.value = entries
        val array = JSONArray()
        entries.forEach { movie -> array.put(movieToJson(movie)) }
        preferences.edit().putString(KEY_FAVORITES, array.toString()).apply()
    }

    private fun readFavorites(): List<Movie> {
        val raw = preferences.getString(KEY_FAVORITES, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { add(movieFromJson(it)) }
                }
            }.filter { it.slug.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    companion object {
        private const val KEY_CONTINUE = "continue_watching"
        private const val KEY_FAVORITES = "favorites"
        private const val MAX_FAVORITES = 50
        internal const val MAX_CONTINUE_WATCHING = 20
    }
}

/**
 * Sorting comes before distinctBy so that a duplicated slug keeps its latest entry; for example,
 * slug a at updatedAt 100 and at 200 keeps the one at 200.
 */
fun uniqueContinueWatching(
    entries: List<ContinueWatchingEntry>,
    limit: Int = TvLibrary.MAX_CONTINUE_WATCHING
): List<ContinueWatchingEntry> = entries
    .filter { it.movie.slug.isNotBlank() }
    .sortedByDescending { it.updatedAt }
    .distinctBy { it.movie.slug }
    .take(limit)

/**
 * A pending entry always wins over a remote one for the same slug. Pending entries at 0.96 or more
 * are dropped and still hide the remote copy, so a finished title disappears from the merged list.
 */
fun mergeSyncedContinueWatching(
    remote: List<ContinueWatchingEntry>,
    pending: List<ContinueWatchingEntry>,
    limit: Int = 100
): List<ContinueWatchingEntry> {
    val pendingSlugs = pending.map { it.movie.slug }.toSet()
    val localInProgress = pending.filter { it.progress < 0.96f }
    val remoteWithoutPending = remote.filter { it.movie.slug !in pendingSlugs }
    return uniqueContinueWatching(localInProgress + remoteWithoutPending, limit)
}

/**
 * Episodes are never written. org.json's put with a null value removes the key, so null fields are
 * simply absent from the stored JSON.
 */
private fun movieToJson(movie: Movie): JSONObject = JSONObject().apply {
    put("id", movie.id)
    put("name", movie.name)
    put("slug", movie.slug)
    put("originName", movie.originName)
    put("posterUrl", movie.posterUrl)
    put("thumbUrl", movie.thumbUrl)
    put("year", movie.year)
    put("quality", movie.quality)
    put("lang", movie.lang)
    put("episodeCurrent", movie.episodeCurrent)
    put("time", movie.time)
    put("type", movie.type)
    put("songNgu", movie.songNgu)
}

private fun movieFromJson(json: JSONObject): Movie = Movie(
    id = json.optString("id"),
    name = json.optString("name"),
    slug = json.optString("slug"),
    originName = json.optNullableString("originName"),
    posterUrl = json.optNullableString("posterUrl"),
    thumbUrl = json.optNullableString("thumbUrl"),
    year = json.optInt("year").takeIf { it > 0 },
    quality = json.optNullableString("quality"),
    lang = json.optNullableString("lang"),
    episodeCurrent = json.optNullableString("episodeCurrent"),
    time = json.optNullableString("time"),
    type = json.optNullableString("type"),
    songNgu = json.optBoolean("songNgu")
)

/**
 * Returns null for an explicit JSON null, a missing key (optString gives an empty string), a blank
 * value or the literal text null.
 */
private fun JSONObject.optNullableString(key: String): String? {
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotBlank() && it != "null" }
}
