@file:JvmName("TvLibraryKt")

package me.solnero.tv.data

import org.json.JSONObject

/**
 * Episodes are never written, so a movie read back has the default episode list.
 */
internal fun movieToJson(movie: Movie) = JSONObject().apply {
    put("id", movie.id)
    put("name", movie.name)
    put("slug", movie.slug)
    put("originName", movie.originName)
    put("posterUrl", movie.posterUrl)
    put("thumbUrl", movie.thumbUrl)
    put("year", movie.year)
    put("quality", movie.quality)
    put("lang", movie.lang)
    put("episodeCurrent", movie.episodeCurrent)
    put("time", movie.time)
    put("type", movie.type)
    put("songNgu", movie.songNgu)
}

internal fun movieFromJson(json: JSONObject) = Movie(
    id = json.optString("id"),
    name = json.optString("name"),
    slug = json.optString("slug"),
    originName = json.optNullableString("originName"),
    posterUrl = json.optNullableString("posterUrl"),
    thumbUrl = json.optNullableString("thumbUrl"),
    year = json.optInt("year").takeIf { it > 0 },
    quality = json.optNullableString("quality"),
    lang = json.optNullableString("lang"),
    episodeCurrent = json.optNullableString("episodeCurrent"),
    time = json.optNullableString("time"),
    type = json.optNullableString("type"),
    songNgu = json.optBoolean("songNgu"),
)

/**
 * Treats JSON null, blank text and the literal text "null" all as missing.
 */
private fun JSONObject.optNullableString(key: String): String? {
    if (isNull(key)) return null
    // Checking "null" text covers a null that was stored and read back as a string.
    return optString(key).takeIf { it.isNotBlank() && it != "null" }
}
