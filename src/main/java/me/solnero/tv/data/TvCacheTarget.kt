/*
 * The choices a caller has for what to clear. ALL is the only one that includes the web player.
 */
package me.solnero.tv.data

enum class TvCacheTarget {
    NETWORK,
    IMAGES,
    ALL,
}
