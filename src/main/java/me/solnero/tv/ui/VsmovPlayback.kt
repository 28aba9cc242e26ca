/*
 * Three playback cases: Direct, which carries a VsmovDirectSource, and the data-less Embed and
 * Pending.
 */
package me.solnero.tv.ui

import me.solnero.tv.data.VsmovDirectSource

internal sealed interface VsmovPlayback {
    data class Direct(val source: VsmovDirectSource) : VsmovPlayback
    data object Embed : VsmovPlayback
    data object Pending : VsmovPlayback
}
