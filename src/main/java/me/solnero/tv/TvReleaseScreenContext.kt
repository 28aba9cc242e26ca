/*
 * Holds a screen name with optional catalog, movie and episode identifiers.
 */
package me.solnero.tv

internal data class TvReleaseScreenContext(
    val screen: String,
    val catalogTitle: String = "",
    val movieId: String = "",
    val movieSlug: String = "",
    val episodeSlug: String = "",
)
