/*
 * The two ways a source can be played: HLS or embed.
 */
package me.solnero.tv.data

enum class PlaybackSourceKind {
    HLS,
    EMBED,
}
