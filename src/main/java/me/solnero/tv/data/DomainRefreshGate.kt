/*
 * Allows one refresh at a time, and none within minIntervalMs of the previous begin; end only
 * clears the in-flight flag, keeping the start time.
 */
package me.solnero.tv.data

internal class DomainRefreshGate {
    private var inFlight = false
    private var lastAttemptMs: Long? = null

    @Synchronized
    fun begin(nowMs: Long, minIntervalMs: Long): Boolean {
        if (inFlight) return false
        val last = lastAttemptMs
        if (last != null && nowMs - last < minIntervalMs) return false
        inFlight = true
        lastAttemptMs = nowMs
        return true
    }

    @Synchronized
    fun end() {
        inFlight = false
    }
}
