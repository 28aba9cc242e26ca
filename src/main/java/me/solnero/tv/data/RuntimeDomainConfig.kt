/*
 * Holds the runtime endpoint set; RuntimeDomainInterceptor reads only apiBaseUrl or webBaseUrl
 * from it.
 */
package me.solnero.tv.data

/**
 * Only the web, API, upload and media base URLs must be supplied; everything else defaults to zero
 * or empty.
 */
data class RuntimeDomainConfig(
    val schemaVersion: Int = 1,
    val configVersion: Long = 0,
    val supportEmail: String = "",
    val webBaseUrl: String,
    val apiBaseUrl: String,
    val uploadBaseUrl: String,
    val mediaBaseUrl: String,
    val cdnBaseUrl: String = "",
    val hlsGatewayBaseUrl: String = "",
    val bootstrapUrls: List<String> = emptyList(),
    val legacyWebOrigins: List<String> = emptyList(),
    val legacyApiOrigins: List<String> = emptyList(),
    val legacyMediaOrigins: List<String> = emptyList()
)
