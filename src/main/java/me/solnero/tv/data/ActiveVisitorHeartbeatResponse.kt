/*
 * Heartbeat reply carrying only a status, empty by default.
 */
package me.solnero.tv.data

data class ActiveVisitorHeartbeatResponse(
    val status: String = "",
)
