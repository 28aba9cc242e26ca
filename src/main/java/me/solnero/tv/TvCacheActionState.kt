/*
 * Holds which cache target is being cleared, with a result message or error.
 */
package me.solnero.tv

import me.solnero.tv.data.TvCacheTarget

data class TvCacheActionState(
    val clearing: TvCacheTarget? = null,
    val message: String? = null,
    val error: String? = null,
)
