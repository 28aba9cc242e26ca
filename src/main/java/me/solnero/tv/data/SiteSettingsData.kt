/*
 * Wraps a nullable SiteSettings, which is null by default, inside the envelope's data field.
 */
package me.solnero.tv.data

data class SiteSettingsData(
    val settings: SiteSettings? = null
)
