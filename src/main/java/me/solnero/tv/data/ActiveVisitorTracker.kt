/*
 * Sends a best-effort active-visitor heartbeat for this TV device, with the stored session's
 * access token as a bearer credential when present.
 */
package me.solnero.tv.data

import java.util.concurrent.CancellationException

class ActiveVisitorTracker(
    private val sessionStore: TvSessionStore,
    private val api: SolneRoApi = SolneRoApi.create(),
) {
    /**
     * Derived once from the device id with a "tv-" prefix and fixed for the tracker's lifetime.
     */
    private val visitorId = "tv-${sessionStore.deviceId}"

    suspend fun heartbeat(userId: String?, screen: String?) {
        // Heartbeat failures are ignored; cancellation is still propagated.
        runCatching {
            // A missing or blank token becomes null rather than a bare "Bearer " value.
            val token = sessionStore.session.value?.accessToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            api.trackActiveVisitor(
                authorization = token,
                request = ActiveVisitorHeartbeatRequest(
                    visitorId = visitorId,
                    userId = normalizeActiveVisitorUserId(userId),
                    path = activeVisitorPath("android-tv", screen.orEmpty()),
                ),
            )
        }.onFailure { if (it is CancellationException) throw it }
    }
}
