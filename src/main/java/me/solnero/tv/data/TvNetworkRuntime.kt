/*
 * Two lazily built OkHttp clients share one disk cache under the app cache directory, and each
 * sends its requests through a RuntimeDomainInterceptor with its own target and default base URL.
 * The cache reads the stored context only on first use, so initialize must run before either
 * client or clearCache is touched, or checkNotNull throws.
 */
package me.solnero.tv.data

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Shared HTTP cache and OkHttp clients for API and website requests.
 * Must be initialized with an application context before any client is used.
 */
object TvNetworkRuntime {
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, or 25 MiB.
     */
    private const val HTTP_CACHE_SIZE_BYTES = 25L * 1024L * 1024L

    private var appContext: Context? = null

    private val httpCache: Cache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val context = checkNotNull(appContext) {
            "TvNetworkRuntime must be initialized from Application.onCreate()."
        }
        Cache(
            directory = File(context.cacheDir, "api_http_cache"),
            maxSize = HTTP_CACHE_SIZE_BYTES,
        )
    }

    val apiClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .cache(httpCache)
            .addInterceptor(RuntimeDomainInterceptor(RuntimeDomainTarget.API, "https://api.streaming.example"))
            .build()
    }

    /**
     * This client is the only one that sets longer connect, read and whole-call timeouts.
     */
    val websiteClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .cache(httpCache)
            .addInterceptor(RuntimeDomainInterceptor(RuntimeDomainTarget.WEBSITE, "https://streaming.example"))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(70, TimeUnit.SECONDS)
            .build()
    }

    fun initialize(context: Context) {
        // Once a context is set this returns without locking, and later calls never replace it.
        if (appContext != null) return
        synchronized(this) {
            // This second check inside the lock means that when two threads race, only the first
            // one's context is stored.
            if (appContext == null) {
                // The application context is stored instead of the argument, so an Activity is not
                // kept alive by this singleton.
                appContext = context.applicationContext
            }
        }
    }

    /**
     * Runs on the IO dispatcher, empties the shared disk cache and closes the idle pooled
     * connections of apiClient, building both lazies if needed.
     */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        httpCache.evictAll()
        apiClient.connectionPool.evictAll()
    }
}
