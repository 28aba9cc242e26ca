@file:JvmName("SolneRoApiKt")

package me.solnero.tv.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

const val ACTIVE_VISITOR_HEARTBEAT_INTERVAL_MS = 45_000L

fun normalizeActiveVisitorUserId(userId: String?): String? =
    userId?.trim()?.take(80)?.takeIf(String::isNotBlank)

fun activeVisitorPath(platform: String, screen: String): String =
    "/app/${platform.toPresencePathSegment("unknown")}/${screen.toPresencePathSegment("home")}".take(256)

// Turns free text into a lowercase path segment, falling back when nothing usable remains.
private fun String.toPresencePathSegment(fallback: String): String =
    trim()
        .lowercase()
        .replace(Regex("[^a-z0-9._-]+"), "-")
        .trim('-')
        .ifBlank { fallback }

internal fun solneRoRetrofit(baseUrl: String, client: OkHttpClient? = null): Retrofit {
    val builder = Retrofit.Builder()
        .baseUrl("${baseUrl.trimEnd('/')}/")
    if (client != null) {
        builder.client(client)
    }
    return builder
        .addConverterFactory(
            MoshiConverterFactory.create(
                Moshi.Builder()
                    .addLast(KotlinJsonAdapterFactory())
                    .build()
            )
        )
        .build()
}
