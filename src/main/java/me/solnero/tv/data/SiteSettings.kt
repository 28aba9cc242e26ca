/*
 * Holds optional homepage settings; each field defaults to null when not supplied.
 */
package me.solnero.tv.data

data class SiteSettings(
    val homepageSliderRows: String? = null,
    val homepageMovieLimit: Int? = null,
    val homepageSliderUi: String? = null
)
