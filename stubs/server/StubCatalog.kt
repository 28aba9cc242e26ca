/*
 * Stub server, catalog part (stands in for the site's movie database): the seed movies with their
 * servers and episodes, `phim` filtering / sorting / paging (also website `api/phim/az`), `phim/hot`,
 * filter options, and the view ranking of `movie-views` fed by `movie-views/app`.
 */
package stubs.server

import java.text.Normalizer
import java.util.UUID

internal class StubCatalog(seed: Obj) {
    private val movies: List<Obj> = seed.objects("movies")
    private val categories: List<Obj> = seed.objects("categories")
    private val countries: List<Obj> = seed.objects("countries")
    private val users: List<Obj> = seed.objects("users")
    @Suppress("UNCHECKED_CAST")
    val settings = seed["settings"] as Obj
    @Suppress("UNCHECKED_CAST")
    val appVersion = seed["appVersion"] as Obj
    /** Per user id: the "favorites" slugs and "history" entries the user already has on the site. */
    @Suppress("UNCHECKED_CAST")
    val library = seed["library"] as? Map<String, Obj> ?: emptyMap()
    private val views = movies.associate { it["slug"] as String to ((it["views"] as? Long) ?: 0L) }.toMutableMap()
    private val countedViews = mutableMapOf<Pair<String, String>, Long>()

    fun movie(slug: String): Obj? = movies.firstOrNull { it["slug"] == slug }

    fun user(id: String): Obj? = users.firstOrNull { it["id"] == id }

    /** Episode ids are "<movie id>-<server 1|2>-<episode number>". */
    fun episode(id: String): StubEpisode? {
        val parts = id.split('-')
        val movie = movies.firstOrNull { it["id"] == parts.getOrNull(0) } ?: return null
        val server = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..2 } ?: return null
        val number = parts.getOrNull(2)?.toIntOrNull()?.takeIf { it in 1..episodeCount(movie) } ?: return null
        return StubEpisode(id, movie, server, number)
    }

    fun episodeCount(movie: Obj): Int = (movie["episodes"] as? Long)?.toInt() ?: 1

    fun list(query: Map<String, String>, base: String): Obj {
        val field = query["sortField"].orEmpty().ifBlank { "modified.time" }
        val ascending = query["sortType"] == "asc"
        val order = Comparator<Obj> { a, b -> compareLoosely(valueAt(a, field), valueAt(b, field)) }
        val matching = movies.filter { movie -> query.all { (key, value) -> matches(movie, key, value.trim()) } }
            .sortedWith((if (ascending) order else order.reversed()).thenBy { it["slug"] as String })
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 24
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val items = matching.drop((page - 1) * limit).take(limit).map { movieJson(it, base) }
        val pagination = mapOf(
            "totalItems" to matching.size,
            "totalItemsPerPage" to limit,
            "currentPage" to page,
            "totalPages" to maxOf(1, (matching.size + limit - 1) / limit),
        )
        return mapOf("status" to "success", "data" to mapOf("items" to items, "pagination" to pagination))
    }

    fun hot(query: Map<String, String>, base: String): Obj {
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 8
        val items = movies.filter { it["hot"] == true }
            .sortedByDescending { valueAt(it, "modified.time") as? String }
            .take(limit)
            .map { movieJson(it, base) }
        return mapOf("status" to "success", "data" to mapOf("items" to items))
    }

    fun filterOptions(): Obj = mapOf("categories" to categories, "countries" to countries)

    fun viewCounts(): Map<String, Long> = synchronized(views) { views.toMap() }

    /** Ranked by the views counted so far, in the snake_case shape of TopMovieViewItem. */
    fun topViews(query: Map<String, String>, base: String): Obj {
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        val counts = viewCounts()
        val items = movies.sortedByDescending { counts[it["slug"]] ?: 0L }.take(limit).map { movie ->
            val slug = movie["slug"] as String
            mapOf(
                "_id" to movie["id"], "name" to movie["name"], "slug" to slug,
                "origin_name" to movie["originName"],
                "poster_url" to "$base/img/$slug/poster.png", "thumb_url" to "$base/img/$slug/thumb.png",
                "year" to movie["year"], "quality" to movie["quality"], "episode_current" to episodeCurrent(movie),
                "lang" to movie["lang"], "songNgu" to movie["songNgu"], "type" to movie["type"],
                "category" to taxonomy(movie, "category", categories), "country" to taxonomy(movie, "country", countries),
                "views" to counts[slug],
            )
        }
        return mapOf("status" to "success", "data" to mapOf("items" to items))
    }

    /** Counts one view per install and movie every 30 minutes; a repeat inside that window is skipped. */
    fun recordView(r: StubRequest): StubResponse {
        val installId = r.headers.getFirst("X-SolneRo-Install-Id")?.trim().orEmpty()
        val slug = r.body["slug"] as? String ?: ""
        if (installId.isEmpty()) return StubResponse.json(400, mapOf("message" to "X-SolneRo-Install-Id required"))
        if (movie(slug) == null) return StubResponse.json(404, mapOf("message" to "Không tìm thấy phim."))
        val now = System.currentTimeMillis()
        val skipped = synchronized(views) {
            val last = countedViews[installId to slug]
            (last != null && now - last < 30 * 60_000L).also { repeat ->
                if (!repeat) {
                    countedViews[installId to slug] = now
                    views[slug] = (views[slug] ?: 0L) + 1
                }
            }
        }
        return StubResponse.json(200, mapOf("status" to "success", "data" to mapOf("skipped" to skipped)))
    }

    fun movieJson(movie: Obj, base: String): Obj {
        val slug = movie["slug"] as String
        return movie - internalKeys + mapOf(
            "posterUrl" to "$base/img/$slug/poster.png",
            "thumbUrl" to "$base/img/$slug/thumb.png",
            "episodeCurrent" to episodeCurrent(movie),
            "category" to taxonomy(movie, "category", categories),
            "country" to taxonomy(movie, "country", countries),
            "servers" to (1..2).map { server -> serverJson(movie, server, base) },
        )
    }

    private fun serverJson(movie: Obj, server: Int, base: String): Obj {
        val vsmov = server == 2 && movie["vsmov"] == true
        val taps = (1..episodeCount(movie)).map { number ->
            val episode = StubEpisode("${movie["id"]}-$server-$number", movie, server, number)
            val single = episodeCount(movie) == 1
            mapOf(
                "id" to episode.id,
                "name" to if (single) "Full" else "Tập $number",
                "slug" to if (single) "full" else "tap-$number",
                "linkM3u8" to episode.streamUrl(base),
                "linkEmbed" to episode.vsmovEmbedUrl(),
                "subtitles" to episode.subtitles(base),
                "skipSegments" to (movie["skipIntro"] as? List<*>)?.let { (start, end) ->
                    listOf(mapOf("id" to "intro", "type" to "intro", "label" to "Bỏ qua giới thiệu",
                        "startSeconds" to start, "endSeconds" to end, "enabled" to true))
                },
            )
        }
        return mapOf(
            "serverName" to if (vsmov) "Vsmov" else "Vietsub #$server",
            "providerName" to if (vsmov) "Vsmov" else "SolneRo",
            "providerCode" to if (vsmov) null else "sr$server",
            "serverVariantName" to "HD",
            "serverCode" to if (vsmov) "vsmov" else "sr$server-vietsub",
            "trackType" to "vietsub",
            "taps" to taps,
        )
    }

    private fun episodeCurrent(movie: Obj): String {
        val count = episodeCount(movie)
        return when {
            movie["type"] == "single" || count == 1 -> "Full"
            movie["status"] == "completed" -> "Hoàn Tất ($count/$count)"
            else -> "Tập $count"
        }
    }

    private fun taxonomy(movie: Obj, key: String, all: List<Obj>): List<Obj> =
        (movie[key] as? List<*>).orEmpty().mapNotNull { slug ->
            all.firstOrNull { it["slug"] == slug }?.let { mapOf("id" to it["_id"], "name" to it["name"], "slug" to it["slug"]) }
        }

    private fun matches(movie: Obj, key: String, value: String): Boolean {
        if (value.isEmpty()) return true
        val wanted = value.split(',').map(String::trim).filter(String::isNotEmpty)
        return when (key) {
            "keyword" -> listOf("name", "originName", "slug").any { fold(movie[it] as? String).contains(fold(value)) }
            "category", "country" -> (movie[key] as? List<*>).orEmpty().any { it in wanted }
            "year" -> movie["year"]?.toString() in wanted
            "status" -> movie["status"] in wanted
            "movieKind", "type" -> movie["type"] in wanted
            "format" -> wanted.any { it.equals(movie["quality"] as? String, ignoreCase = true) }
            "sortLang" -> wanted.any { slugOf(movie["lang"] as? String).contains(slugOf(it)) }
            "songNgu" -> (movie["songNgu"] == true) == value.toBoolean()
            "startsWith" -> {
                val first = fold(movie["name"] as? String).firstOrNull()
                if (value == "#") first == null || first !in 'a'..'z' else first == fold(value).firstOrNull()
            }
            else -> true
        }
    }

    private companion object {
        val internalKeys = setOf("episodes", "hot", "views", "subtitles", "skipIntro", "vsmov")

        fun Obj.objects(key: String): List<Obj> {
            @Suppress("UNCHECKED_CAST")
            return (this[key] as? List<Obj>).orEmpty()
        }

        fun valueAt(movie: Obj, path: String): Any? =
            path.split('.').fold(movie as Any?) { value, part -> (value as? Map<*, *>)?.get(part) }

        fun compareLoosely(a: Any?, b: Any?): Int =
            if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else compareValues(a?.toString(), b?.toString())

        // Lower case without accents, so "Bão" matches "bao" and "Đường" matches "duong".
        fun fold(text: String?): String =
            Normalizer.normalize(text.orEmpty().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").replace('đ', 'd')

        fun slugOf(text: String?): String = fold(text).replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }
}

internal class StubEpisode(val id: String, val movie: Obj, val server: Int, val number: Int) {
    val vsmov: Boolean get() = server == 2 && movie["vsmov"] == true

    /** Server 1: a protected /proxy_m3u8 link (plain MPEG-TS segments); server 2: PNG-wrapped segments. */
    fun streamUrl(base: String): String? = when {
        vsmov -> null
        server == 1 -> "$base/proxy_m3u8?t=${StubMedia.protectedToken(id)}"
        else -> "$base/hls/$id/index.m3u8"
    }

    fun vsmovEmbedUrl(): String? = if (vsmov) "https://embed.streamvsmov.com/video/${vsmovId()}" else null

    fun vsmovId(): String = UUID.nameUUIDFromBytes(id.toByteArray()).toString()

    fun subtitles(base: String): List<Obj>? = if (movie["subtitles"] != true) null else listOf(
        subtitle(base, "vi", "Tiếng Việt", "vtt", true),
        subtitle(base, "en", "English", "srt", false),
        subtitle(base, "zh", "中文", "ass", false),
    )

    private fun subtitle(base: String, language: String, label: String, format: String, isDefault: Boolean) = mapOf(
        "id" to "$id-$language", "label" to label, "language" to language,
        "url" to "$base/subs/$id/$language.$format", "format" to format, "isDefault" to isDefault,
    )
}
