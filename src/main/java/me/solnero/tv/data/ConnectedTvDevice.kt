/*
 * Holds one device record: id defaults to an empty string and both name fields to null.
 */
package me.solnero.tv.data

data class ConnectedTvDevice(
    val id: String = "",
    val deviceId: String? = null,
    val deviceName: String? = null
)
