/*
 * Models a source lookup result: a direct playable source, or an embed with a reason.
 */
package me.solnero.tv.data

sealed interface VsmovSourceResult {
    data class Direct(val source: VsmovDirectSource) : VsmovSourceResult
    data class Embed(val reason: String) : VsmovSourceResult
}
