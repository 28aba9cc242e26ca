/*
 * Outermost holder that pairs a status string with nested settings data; both default to null.
 */
package me.solnero.tv.data

data class SiteSettingsEnvelope(
    val status: String? = null,
    val data: SiteSettingsData? = null
)
