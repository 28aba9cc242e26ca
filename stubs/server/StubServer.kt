/*
 * Stub server: stands in for the site's API host and website host, which can't be had here.
 * One JDK HttpServer on a loopback port serves both (their paths don't overlap): the endpoints of
 * data/SolneRoApi.kt and data/SolneRoWebsiteApi.kt, the bootstrap client-config, and the media the
 * links point at (HLS playlists and segments, subtitles, poster images, the update APK), all from
 * the data in seed.json plus what the app sends (views, favourites, history, heartbeats).
 * Links in answers are built on the Host the request came to. The website's own part (issuing a
 * TV pairing code, revoking a session) is issuePairingCode / revokeToken here, or the
 * /stub-admin/... endpoints, or the code that main prints.
 */
package stubs.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

internal typealias Obj = Map<String, Any?>

class StubServer private constructor(private val http: HttpServer) {
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"
    internal val catalog = StubCatalog(loadSeed())
    internal val accounts = StubAccounts(catalog)
    private val media = StubMedia(catalog)

    /** Issues a 6-digit single-use TV pairing code for a seed user ("u1", "u2"), as the website does. */
    fun issuePairingCode(userId: String = "u1"): String = accounts.issuePairingCode(userId)

    /** Revokes one access token: auth/me and every signed-in call answer 401 for it afterwards. */
    fun revokeToken(token: String) = accounts.revoke(token)

    /** Visitor id -> path of the last active-visitor heartbeat. */
    fun activeVisitors(): Map<String, String> = accounts.activeVisitors()

    /** Slug -> views counted (seed views plus movie-views/app). */
    fun views(): Map<String, Long> = catalog.viewCounts()

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val response = try {
            route(StubRequest(exchange))
        } catch (failure: Exception) {
            StubResponse.json(500, mapOf("message" to (failure.message ?: failure.toString())))
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        val body = if (exchange.requestMethod == "HEAD") ByteArray(0) else response.body
        exchange.sendResponseHeaders(response.status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(r: StubRequest): StubResponse {
        r.on("GET", "phim")?.let { return StubResponse.json(200, catalog.list(r.query, r.base)) }
        r.on("GET", "phim/hot")?.let { return StubResponse.json(200, catalog.hot(r.query, r.base)) }
        r.on("GET", "phim/filters/options")?.let { return StubResponse.json(200, catalog.filterOptions()) }
        r.on("GET", "phim/favorites/me")?.let { return accounts.favorites(r) }
        r.on("GET", "phim/history/me")?.let { return accounts.history(r) }
        r.on("GET", "phim/episodes/*/playback-url")?.let { return media.playbackUrl(it[0], r.base) }
        r.on("GET", "phim/episodes/*/vsmov-source")?.let { return media.vsmovSource(it[0]) }
        r.on("GET", "backend-api/phim/episodes/*/kk-relay")?.let { return media.kkRelay(it[0], r.base) }
        r.on("GET", "phim/*")?.let { (slug) ->
            return catalog.movie(slug)?.let { StubResponse.json(200, catalog.movieJson(it, r.base)) }
                ?: StubResponse.json(404, mapOf("message" to "Không tìm thấy phim."))
        }
        r.on("POST", "phim/*/favorite")?.let { return accounts.setFavorite(r, it[0], true) }
        r.on("DELETE", "phim/*/favorite")?.let { return accounts.setFavorite(r, it[0], false) }
        r.on("POST", "phim/*/history")?.let { return accounts.recordHistory(r, it[0]) }
        r.on("GET", "movie-views")?.let { return StubResponse.json(200, catalog.topViews(r.query, r.base)) }
        r.on("POST", "movie-views/app")?.let { return catalog.recordView(r) }
        r.on("GET", "auth/me")?.let { return accounts.me(r) }
        r.on("POST", "auth/session/refresh")?.let { return accounts.refresh(r) }
        r.on("POST", "auth/tv/connect")?.let { return accounts.connect(r) }
        r.on("POST", "analytics/active-visitors")?.let { return accounts.heartbeat(r) }
        r.on("GET", "tv-app-version")?.let {
            return StubResponse.json(200, catalog.appVersion + ("apkUrl" to "${r.base}${media.apkPath}"))
        }
        r.on("GET", "site-settings")?.let {
            return StubResponse.json(200, mapOf("status" to "success", "data" to mapOf("settings" to catalog.settings)))
        }
        r.on("GET", "api/phim/az")?.let { return StubResponse.json(200, catalog.list(r.query, r.base)) }
        if (r.on("GET", "client-config") != null || r.on("GET", "api/client-config") != null) {
            return StubResponse.json(200, mapOf("status" to "ok", "data" to clientConfig(r.base)))
        }
        r.on("POST", "stub-admin/pairing-codes")?.let {
            val userId = r.body["userId"] as? String ?: "u1"
            if (catalog.user(userId) == null) return StubResponse.json(404, mapOf("message" to "unknown user"))
            return StubResponse.json(200, mapOf("code" to issuePairingCode(userId), "userId" to userId))
        }
        r.on("POST", "stub-admin/revoke")?.let {
            val token = r.body["token"] as? String ?: return StubResponse.json(400, mapOf("message" to "token required"))
            return StubResponse.json(200, mapOf("revoked" to revokeToken(token)))
        }
        r.on("GET", "stub-admin/active-visitors")?.let { return StubResponse.json(200, activeVisitors()) }
        return media.serve(r) ?: StubResponse.json(404, mapOf("message" to "Not found: ${r.method} /${r.path}"))
    }

    // Unsigned, so the app refuses it (it trusts signed configs only); the cached config points it here.
    // Its version (2030-03-17) is above the app's bundled one, so the app prefers it as a cached config.
    private fun clientConfig(base: String) = mapOf(
        "schemaVersion" to 1,
        "configVersion" to 1_900_000_000_000L,
        "supportEmail" to "support@mail.example",
        "webBaseUrl" to base,
        "apiBaseUrl" to base,
        "uploadBaseUrl" to base,
        "mediaBaseUrl" to base,
        "cdnBaseUrl" to base,
        "hlsGatewayBaseUrl" to base,
        "bootstrapUrls" to listOf("$base/client-config"),
    )

    companion object {
        /** Starts the server on 127.0.0.1; port 0 picks a free port (see baseUrl). */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = StubServer(http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stub-server").apply { isDaemon = true } }
            http.start()
            return server
        }

        private fun loadSeed(): Obj {
            val text = checkNotNull(StubServer::class.java.getResourceAsStream("/stubs/server/seed.json")) {
                "seed.json is not on the class path"
            }.use { it.readBytes().toString(Charsets.UTF_8) }
            @Suppress("UNCHECKED_CAST")
            return StubJson.parse(text) as Obj
        }
    }
}

/** Runs the stub alone: `--port N` (default 8787); prints its base URL and a pairing code for user u1. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 8787
    val server = StubServer.start(port)
    println("Stub server at ${server.baseUrl}")
    println("TV pairing code for u1: ${server.issuePairingCode("u1")}")
    Thread.currentThread().join()
}

internal object StubJson {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    fun parse(text: String): Any? = integral(adapter.fromJson(text))

    fun write(value: Any?): String = adapter.toJson(value)

    // Moshi reads every number as Double; whole numbers go back to Long so they are written as 2024, not 2024.0.
    private fun integral(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong() else value
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to integral(item) }
        is List<*> -> value.map(::integral)
        else -> value
    }
}

internal class StubRequest(exchange: HttpExchange) {
    val method: String = exchange.requestMethod.let { if (it == "HEAD") "GET" else it }
    val path: String = exchange.requestURI.rawPath.trim('/')
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val (key, value) = (pair.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, "UTF-8") }
            key to value
        }
    val rawQuery: String = exchange.requestURI.rawQuery.orEmpty()
    val base: String = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${exchange.localAddress.port}")
    val headers = exchange.requestHeaders
    val body: Obj = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8).let { text ->
        @Suppress("UNCHECKED_CAST")
        if (text.isBlank()) emptyMap() else (runCatching { StubJson.parse(text) }.getOrNull() as? Obj).orEmpty()
    }

    /** The path's segments in place of each "*" when method and pattern match, else null. */
    fun on(method: String, pattern: String): List<String>? {
        if (method != this.method) return null
        val parts = path.split('/')
        val wanted = pattern.split('/')
        if (parts.size != wanted.size) return null
        val captured = mutableListOf<String>()
        for ((part, want) in parts.zip(wanted)) {
            when (want) {
                "*" -> captured += URLDecoder.decode(part, "UTF-8")
                part -> Unit
                else -> return null
            }
        }
        return captured
    }
}

internal class StubResponse(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(status: Int, value: Any?) =
            StubResponse(status, "application/json; charset=utf-8", StubJson.write(value).toByteArray())

        fun text(status: Int, contentType: String, text: String) =
            StubResponse(status, contentType, text.toByteArray())
    }
}
