/*
 * Holds an optional ExoPlayer and an optional Exception, both null by default.
 */
package me.solnero.tv.ui

import androidx.media3.exoplayer.ExoPlayer

internal data class PlayerCreation(
    val player: ExoPlayer? = null,
    val error: Exception? = null
)
