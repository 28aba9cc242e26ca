/*
 * Lists the cache layers that can be cleared: network, images and web player.
 */
package me.solnero.tv.data

enum class TvCacheLayer {
    NETWORK,
    IMAGES,
    WEB_PLAYER,
}
