/*
 * Holds version check progress, with info or error; checking starts true.
 */
package me.solnero.tv

import me.solnero.tv.data.TvAppVersionInfo

data class TvVersionCheckState(
    val checking: Boolean = true,
    val info: TvAppVersionInfo? = null,
    val error: String? = null,
)
