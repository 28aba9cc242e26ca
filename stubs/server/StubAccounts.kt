/*
 * Stub server, accounts part (stands in for the site's user service): TV pairing codes that the
 * website would show a signed-in user, Bearer access tokens (issue, renew, revoke), favourites and
 * watch history per user (seeded from seed.json's "library"), and the active-visitor heartbeats. Sign-in on the website itself is not
 * played: a pairing code is issued for a seed user directly.
 */
package stubs.server

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

internal class StubAccounts(private val catalog: StubCatalog) {
    private class PairingCode(val userId: String, val expiresAtMs: Long, var used: Boolean = false)
    private class Favorite(val id: String, val slug: String, val at: Instant)

    private val random = SecureRandom()
    private val codes = mutableMapOf<String, PairingCode>()
    private val tokens = mutableMapOf<String, String>()
    private val favorites = mutableMapOf<String, MutableList<Favorite>>()
    private val history = mutableMapOf<String, MutableMap<String, Obj>>()
    private val visitors = mutableMapOf<String, Obj>()

    init {
        catalog.library.forEach { (userId, library) ->
            (library["favorites"] as? List<*>).orEmpty().forEach { slug ->
                favorites.getOrPut(userId) { mutableListOf() }.add(Favorite(UUID.randomUUID().toString(), slug as String, Instant.now()))
            }
            @Suppress("UNCHECKED_CAST")
            (library["history"] as? List<Obj>).orEmpty().forEach { entry ->
                history.getOrPut(userId) { mutableMapOf() }[entry["slug"] as String] = entry + ("id" to UUID.randomUUID().toString())
            }
        }
    }

    @Synchronized
    fun issuePairingCode(userId: String): String {
        require(catalog.user(userId) != null) { "unknown user $userId" }
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in codes)
        codes[code] = PairingCode(userId, System.currentTimeMillis() + 10 * 60_000L)
        return code
    }

    @Synchronized
    fun revoke(token: String): Boolean = tokens.remove(token) != null

    @Synchronized
    fun activeVisitors(): Map<String, String> = visitors.mapValues { it.value["path"] as String }

    /** An unknown code answers 404, a used or expired one 401; both read as "code rejected" in the app. */
    @Synchronized
    fun connect(r: StubRequest): StubResponse {
        val code = (r.body["code"] as? String).orEmpty()
        val deviceId = (r.body["deviceId"] as? String).orEmpty()
        if (!code.matches(Regex("\\d{6}")) || deviceId.isBlank()) {
            return StubResponse.json(400, mapOf("message" to "code and deviceId required"))
        }
        val pairing = codes[code] ?: return StubResponse.json(404, mapOf("message" to "Mã không tồn tại."))
        if (pairing.used || pairing.expiresAtMs < System.currentTimeMillis()) {
            return StubResponse.json(401, mapOf("message" to "Mã đã hết hạn hoặc đã được sử dụng."))
        }
        pairing.used = true
        return StubResponse.json(200, mapOf(
            "pairingId" to UUID.randomUUID().toString(),
            "access_token" to newToken(pairing.userId),
            "user" to catalog.user(pairing.userId),
        ))
    }

    @Synchronized
    fun me(r: StubRequest): StubResponse {
        val userId = userOf(r) ?: return unauthorized()
        return StubResponse.json(200, mapOf("user" to catalog.user(userId)))
    }

    /** Issues a new token for the same user; the old one stays valid until revoked. */
    @Synchronized
    fun refresh(r: StubRequest): StubResponse {
        val userId = userOf(r) ?: return unauthorized()
        return StubResponse.json(200, mapOf("renewed" to true, "access_token" to newToken(userId), "reason" to null))
    }

    @Synchronized
    fun favorites(r: StubRequest): StubResponse {
        val userId = userOf(r) ?: return unauthorized()
        val items = favorites[userId].orEmpty().sortedByDescending { it.at }.mapNotNull { favorite ->
            catalog.movie(favorite.slug)?.let { mapOf("id" to favorite.id, "movie" to catalog.movieJson(it, r.base), "createdAt" to favorite.at.toString()) }
        }
        return StubResponse.json(200, mapOf("status" to "success", "data" to mapOf("items" to items)))
    }

    @Synchronized
    fun setFavorite(r: StubRequest, slug: String, add: Boolean): StubResponse {
        val userId = userOf(r) ?: return unauthorized()
        catalog.movie(slug) ?: return StubResponse.json(404, mapOf("message" to "Không tìm thấy phim."))
        val list = favorites.getOrPut(userId) { mutableListOf() }
        val existing = list.firstOrNull { it.slug == slug }
        val changed = when {
            add && existing == null -> list.add(Favorite(UUID.randomUUID().toString(), slug, Instant.now()))
            !add && existing != null -> list.remove(existing)
            else -> false
        }
        val count = favorites.values.count { favs -> favs.any { it.slug == slug } }
        val id = list.firstOrNull { it.slug == slug }?.id ?: existing?.id
        return StubResponse.json(200, if (add) {
            mapOf("saved" to true, "isFavorite" to true, "count" to count, "id" to id)
        } else {
            mapOf("deleted" to changed, "isFavorite" to false, "count" to count, "id" to id)
        })
    }

    @Synchronized
    fun history(r: StubRequest): StubResponse {
        val userId = userOf(r) ?: return unauthorized()
        val items = history[userId].orEmpty().values.sortedByDescending { it["watchedAt"] as String }.mapNotNull { entry ->
            catalog.movie(entry["slug"] as String)?.let { entry - "slug" + ("movie" to catalog.movieJson(it, r.base)) }
        }
        return StubResponse.json(200, mapOf("status" to "success", "data" to mapOf("items" to items)))
    }

    /** One entry per user and movie (the latest report wins), as RecordWatchRequest sends it. */
    @Synchronized
    fun recordHistory(r: StubRequest, slug: String): StubResponse {
        val userId = userOf(r) ?: return unauthorized()
        catalog.movie(slug) ?: return StubResponse.json(404, mapOf("message" to "Không tìm thấy phim."))
        val body = r.body
        val episodeSlug = body["episodeSlug"] as? String
        val watchTime = (body["watchTimeSeconds"] as? Number)?.toLong()
        if (episodeSlug.isNullOrBlank() || watchTime == null || watchTime < 0) {
            return StubResponse.json(400, mapOf("message" to "episodeSlug and watchTimeSeconds required"))
        }
        val duration = (body["durationSeconds"] as? Number)?.toLong()
        val entries = history.getOrPut(userId) { mutableMapOf() }
        val id = entries[slug]?.get("id") as? String ?: UUID.randomUUID().toString()
        val watchedAt = Instant.now().toString()
        entries[slug] = mapOf(
            "id" to id, "slug" to slug, "episodeSlug" to episodeSlug,
            "episodeName" to (body["episodeName"] as? String).orEmpty(),
            "serverName" to (body["serverName"] as? String).orEmpty(),
            "serverCode" to (body["serverCode"] as? String).orEmpty(),
            "lang" to body["lang"], "watchPath" to body["watchPath"],
            "watchTimeSeconds" to watchTime, "durationSeconds" to duration,
            "progressPercent" to if (duration != null && duration > 0) minOf(100.0, watchTime * 100.0 / duration) else 0.0,
            "watchedAt" to watchedAt,
        )
        return StubResponse.json(200, mapOf("saved" to true, "id" to id, "watchedAt" to watchedAt))
    }

    /** Records the visitor's current path; a valid token names the user, otherwise the body's userId does. */
    @Synchronized
    fun heartbeat(r: StubRequest): StubResponse {
        val visitorId = (r.body["visitorId"] as? String).orEmpty()
        val path = (r.body["path"] as? String).orEmpty()
        if (visitorId.isBlank() || !path.startsWith("/")) return StubResponse.json(400, mapOf("message" to "visitorId and path required"))
        visitors[visitorId] = mapOf("path" to path, "userId" to (userOf(r) ?: r.body["userId"]), "at" to Instant.now().toString())
        return StubResponse.json(200, mapOf("status" to "ok"))
    }

    private fun newToken(userId: String): String {
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = userId
        return token
    }

    private fun userOf(r: StubRequest): String? =
        r.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }

    private fun unauthorized() = StubResponse.json(401, mapOf("message" to "Phiên đăng nhập không hợp lệ."))
}
