/*
 * Outer wrapper whose data defaults to null, so check it before reading devices.
 */
package me.solnero.tv.data

data class ConnectedTvDevicesEnvelope(
    val data: ConnectedTvDevicesData? = null
)
