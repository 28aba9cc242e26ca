package me.solnero.tv.data

/**
 * Outcomes of a relay request; only Granted carries a usable URL.
 */
internal sealed interface KkRelayResult {
    data object Refused : KkRelayResult
    data object Failed : KkRelayResult
    data class Granted(val url: String) : KkRelayResult
}
