/*
 * Declares endpoints served from the website host rather than the API host, and reuses the API's
 * response models. Its shared instance is built lazily through solneRoRetrofit with the website
 * network client.
 */
package me.solnero.tv.data

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface SolneRoWebsiteApi {
    @GET("api/phim/az")
    suspend fun azMovies(@QueryMap query: Map<String, String>): MovieListEnvelope

    /**
     * The "backend-api/" prefix is resolved against the website base URL.
     */
    @GET("backend-api/phim/episodes/{episodeId}/kk-relay")
    @Headers("Cache-Control: no-cache")
    suspend fun kkRelay(@Path("episodeId") episodeId: String): EpisodePlaybackUrl

    companion object {
        private val instance: SolneRoWebsiteApi by lazy {
            solneRoRetrofit("https://videosite.example", TvNetworkRuntime.websiteClient)
                .create(SolneRoWebsiteApi::class.java)
        }

        fun create(): SolneRoWebsiteApi = instance
    }
}
