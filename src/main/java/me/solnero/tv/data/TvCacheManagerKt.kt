/*
 * Maps a cache target to the ordered cache layers that clear works through. The web player layer
 * is reached only through ALL.
 */
@file:JvmName("TvCacheManagerKt")

package me.solnero.tv.data

fun cacheLayersFor(target: TvCacheTarget): List<TvCacheLayer> =
    when (target) {
        TvCacheTarget.NETWORK -> listOf(TvCacheLayer.NETWORK)
        TvCacheTarget.IMAGES -> listOf(TvCacheLayer.IMAGES)
        TvCacheTarget.ALL -> listOf(TvCacheLayer.NETWORK, TvCacheLayer.IMAGES, TvCacheLayer.WEB_PLAYER)
    }
