/*
 * Request body for an active-visitor heartbeat; userId may be omitted.
 */
package me.solnero.tv.data

data class ActiveVisitorHeartbeatRequest(
    val visitorId: String,
    val userId: String? = null,
    val path: String,
)
