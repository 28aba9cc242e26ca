/*
 * One playback server for a movie, with its episode list in taps, and every descriptive field
 * optional.
 */
package me.solnero.tv.data

data class MovieServer(
    val serverName: String? = null,
    val providerName: String? = null,
    val providerCode: String? = null,
    val serverVariantName: String? = null,
    val serverCode: String? = null,
    val trackType: String? = null,
    val taps: List<Episode> = emptyList(),
)
