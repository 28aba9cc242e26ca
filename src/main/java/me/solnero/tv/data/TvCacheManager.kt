/*
 * Clears the app's network, image and web-player caches on request. clear turns a target into its
 * layers through cacheLayersFor and clears each one in turn. It counts each layer as cleared or
 * failed, and returns the two counts. Coroutine cancellation is passed on rather than counted as a
 * failure.
 */
package me.solnero.tv.data

import android.content.Context
import android.webkit.WebView

import coil.Coil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TvCacheManager(
    context: Context,
) {
    private val appContext = context.applicationContext

    suspend fun clear(target: TvCacheTarget): TvCacheClearResult {
        var cleared = 0
        var failed = 0
        // A failing layer does not stop the rest. For example, ALL with a failing image cache
        // gives cleared 2 and failed 1.
        cacheLayersFor(target).forEach { layer ->
            try {
                when (layer) {
                    TvCacheLayer.NETWORK -> TvNetworkRuntime.clearCache()
                    TvCacheLayer.IMAGES -> clearImageCache()
                    TvCacheLayer.WEB_PLAYER -> clearWebPlayerCache()
                }
                cleared++
            } catch (error: CancellationException) {
                // Rethrowing lets the caller's cancellation propagate instead of being counted as
                // a failure.
                throw error
            } catch (ignored: Exception) {
                failed++
            }
        }
        return TvCacheClearResult(clearedLayers = cleared, failedLayers = failed)
    }

    private suspend fun clearImageCache() {
        val imageLoader = Coil.imageLoader(appContext)
        imageLoader.memoryCache?.clear()
        // The disk cache is cleared on the IO dispatcher because it touches files, while the
        // memory cache is cleared on the calling thread.
        withContext(Dispatchers.IO) {
            imageLoader.diskCache?.clear()
        }
    }

    private suspend fun clearWebPlayerCache() {
        // The WebView is built on the main thread, and clearCache(true) also removes disk files.
        // The WebView is destroyed even when clearing throws.
        withContext(Dispatchers.Main.immediate) {
            val webView = WebView(appContext)
            try {
                webView.clearCache(true)
                webView.clearHistory()
            } finally {
                webView.destroy()
            }
        }
    }
}

/**
 * Maps a cache target to the ordered cache layers that clear works through. The web player layer
 * is reached only through ALL.
 */
fun cacheLayersFor(target: TvCacheTarget): List<TvCacheLayer> =
    when (target) {
        TvCacheTarget.NETWORK -> listOf(TvCacheLayer.NETWORK)
        TvCacheTarget.IMAGES -> listOf(TvCacheLayer.IMAGES)
        TvCacheTarget.ALL -> listOf(TvCacheLayer.NETWORK, TvCacheLayer.IMAGES, TvCacheLayer.WEB_PLAYER)
    }
