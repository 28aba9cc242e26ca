/*
 * Wraps the device list, which defaults to empty rather than null.
 */
package me.solnero.tv.data

data class ConnectedTvDevicesData(
    val devices: List<ConnectedTvDevice> = emptyList()
)
