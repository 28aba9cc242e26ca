/*
 * Taxonomy entry for filters; Moshi reads the JSON "_id" key into id.
 */
package me.solnero.tv.data

import com.squareup.moshi.Json

data class FilterTaxonomy(
    @Json(name = "_id") val id: String = "",
    val name: String = "",
    val slug: String = "",
)
