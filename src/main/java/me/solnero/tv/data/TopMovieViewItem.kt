/*
 * Moshi model of one top-viewed movie entry. Every field is nullable and defaults to null, and
 * @Json maps the snake_case and underscore-prefixed keys onto camelCase properties.
 */
package me.solnero.tv.data

import com.squareup.moshi.Json

data class TopMovieViewItem(
    @Json(name = "_id") val id: String? = null,
    val name: String? = null,
    val slug: String? = null,
    @Json(name = "origin_name") val originName: String? = null,
    @Json(name = "poster_url") val posterUrl: String? = null,
    @Json(name = "thumb_url") val thumbUrl: String? = null,
    val year: Any? = null,
    val quality: String? = null,
    @Json(name = "episode_current") val episodeCurrent: String? = null,
    val lang: String? = null,
    val songNgu: Boolean? = null,
    val type: String? = null,
    val category: List<Taxonomy>? = null,
    val country: List<Taxonomy>? = null,
)
