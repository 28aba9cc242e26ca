/*
 * Holds the connect reply, with every field defaulting to an empty value. The JSON key
 * access_token maps to accessToken.
 */
package me.solnero.tv.data

import com.squareup.moshi.Json

data class TvConnectResponse(
    val pairingId: String = "",
    @Json(name = "access_token") val accessToken: String = "",
    val user: TvUser = TvUser(),
)
