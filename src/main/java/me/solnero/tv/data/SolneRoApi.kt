/*
 * Declares the main backend's HTTP endpoints as suspend Retrofit calls and exposes one shared
 * client built lazily on first create(). It also holds helpers that shape active-visitor heartbeat
 * data. Signed-in calls take the Authorization value as an argument on every call, so callers
 * supply the current token each time. solneRoRetrofit builds both this client and the website one.
 */
package me.solnero.tv.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface SolneRoApi {
    /**
     * The default limit is 20, and a null movieKind leaves that query parameter out of the
     * request.
     */
    @GET("phim")
    suspend fun movies(
        @Query("limit") limit: Int = 20,
        @Query("movieKind") movieKind: String? = null
    ): MovieListEnvelope

    @GET("movie-views")
    suspend fun topMovieViews(@Query("limit") limit: Int = 10): TopMovieViewsEnvelope

    /**
     * Uses the same path as movies but passes the caller's map as-is, so any filter key can be
     * sent without a new method.
     */
    @GET("phim")
    suspend fun filteredMovies(@QueryMap query: Map<String, String>): MovieListEnvelope

    @GET("phim/hot")
    suspend fun hot(@Query("limit") limit: Int = 8): HotEnvelope

    @GET("phim/filters/options")
    suspend fun filterOptions(): MovieFilterOptions

    @GET("phim/{slug}")
    suspend fun detail(@Path("slug") slug: String): Movie

    @GET("phim/favorites/me")
    suspend fun favorites(@Header("Authorization") authorization: String): FavoriteListEnvelope

    @GET("phim/history/me")
    @Headers("Cache-Control: no-cache")
    suspend fun watchHistory(@Header("Authorization") authorization: String): WatchHistoryEnvelope

    @POST("phim/{slug}/favorite")
    suspend fun addFavorite(
        @Header("Authorization") authorization: String,
        @Path("slug") slug: String
    ): MutationResponse

    @DELETE("phim/{slug}/favorite")
    suspend fun removeFavorite(
        @Header("Authorization") authorization: String,
        @Path("slug") slug: String
    ): MutationResponse

    @POST("phim/{slug}/history")
    suspend fun recordWatchHistory(
        @Header("Authorization") authorization: String,
        @Path("slug") slug: String,
        @Body request: RecordWatchRequest
    ): MutationResponse

    @POST("movie-views/app")
    suspend fun recordMovieView(
        @Header("X-SolneRo-Install-Id") installId: String,
        @Body request: RecordMovieViewRequest
    ): RecordMovieViewEnvelope

    @GET("auth/me")
    suspend fun me(@Header("Authorization") authorization: String): TvMeResponse

    @POST("auth/session/refresh")
    @Headers("X-Client-Platform: android-tv")
    suspend fun refreshSession(@Header("Authorization") authorization: String): SessionRefreshResponse

    @POST("auth/tv/connect")
    suspend fun connectTv(@Body request: TvConnectRequest): TvConnectResponse

    /**
     * A null authorization leaves the header out, so the heartbeat can also be sent for anonymous
     * viewers.
     */
    @POST("analytics/active-visitors")
    @Headers("X-Client-Platform: android-tv")
    suspend fun trackActiveVisitor(
        @Header("Authorization") authorization: String?,
        @Body request: ActiveVisitorHeartbeatRequest
    ): ActiveVisitorHeartbeatResponse

    @GET("tv-app-version")
    suspend fun tvAppVersion(): TvAppVersionInfo

    @GET("site-settings")
    suspend fun siteSettings(): SiteSettingsEnvelope

    @GET("phim/episodes/{episodeId}/playback-url")
    @Headers("Cache-Control: no-cache")
    suspend fun episodePlaybackUrl(@Path("episodeId") episodeId: String): EpisodePlaybackUrl

    @GET("phim/episodes/{episodeId}/vsmov-source")
    suspend fun vsmovSource(@Path("episodeId") episodeId: String): VsmovSourceResponse

    companion object {
        /**
         * The instance is built once, on first access under Kotlin's default synchronized lazy,
         * and every create() call returns that same object.
         */
        private val instance: SolneRoApi by lazy {
            solneRoRetrofit("https://api.videosite.example", TvNetworkRuntime.apiClient)
                .create(SolneRoApi::class.java)
        }

        fun create(): SolneRoApi = instance
    }
}

/**
 * The heartbeat interval is 45,000 ms, which is 45 seconds.
 */
const val ACTIVE_VISITOR_HEARTBEAT_INTERVAL_MS = 45_000L

/**
 * Trims first, then keeps at most 80 characters, and returns null for null or blank input. For
 * example, "  u1  " becomes "u1" and "   " becomes null.
 */
fun normalizeActiveVisitorUserId(userId: String?): String? =
    userId?.trim()?.take(80)?.takeIf(String::isNotBlank)

/**
 * Example: platform " Android TV " and screen "" give "/app/android-tv/home". The whole path is
 * then cut to 256 characters.
 */
fun activeVisitorPath(platform: String, screen: String): String =
    "/app/${platform.toPresencePathSegment("unknown")}/${screen.toPresencePathSegment("home")}".take(256)

// Turns free text into a lowercase path segment, falling back when nothing usable remains.
private fun String.toPresencePathSegment(fallback: String): String =
    trim()
        .lowercase()
        .replace(Regex("[^a-z0-9._-]+"), "-")
        .trim('-')
        .ifBlank { fallback }

internal fun solneRoRetrofit(baseUrl: String, client: OkHttpClient? = null): Retrofit {
    val builder = Retrofit.Builder()
        .baseUrl("${baseUrl.trimEnd('/')}/")
    // When client is null, Retrofit falls back to its own default OkHttp client.
    if (client != null) {
        builder.client(client)
    }
    return builder
        .addConverterFactory(
            MoshiConverterFactory.create(
                Moshi.Builder()
                    .addLast(KotlinJsonAdapterFactory())
                    .build()
            )
        )
        .build()
}
