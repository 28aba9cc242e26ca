/*
 * Carries the pairing code together with this device's id and name when connecting.
 */
package me.solnero.tv.data

data class TvConnectRequest(
    val code: String,
    val deviceId: String,
    val deviceName: String,
)
