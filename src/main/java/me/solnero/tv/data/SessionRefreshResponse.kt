/*
 * Moshi-parsed refresh result; "access_token" maps to accessToken, and every field is optional.
 */
package me.solnero.tv.data

import com.squareup.moshi.Json

data class SessionRefreshResponse(
    val renewed: Boolean = false,
    @Json(name = "access_token") val accessToken: String? = null,
    val reason: String? = null
)
