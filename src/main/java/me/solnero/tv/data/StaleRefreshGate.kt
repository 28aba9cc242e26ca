/*
 * Decides when a background refresh of stale data may start. begin claims the single in-flight
 * slot after checking the wait since the last finished attempt, and end releases it and records
 * the outcome. Every true from begin needs a matching end, or begin keeps returning false.
 */
package me.solnero.tv.data

/**
 * Gate for refreshing stale cached data in the background. Callers ask [begin] before
 * launching a refresh; a failed fetch makes the next attempt wait a doubling backoff
 * ([retryMs]..[freshMs]). A successful refresh resets that backoff.
 */
class StaleRefreshGate(
    private val freshMs: Long,
    private val retryMs: Long,
) {
    private var inFlight = false
    private var lastFinishedMs: Long? = null
    private var consecutiveFailures = 0

    /** @return true when caller should actually launch the refresh. */
    @Synchronized
    fun begin(nowMs: Long): Boolean {
        if (inFlight) return false
        val last = lastFinishedMs
        // Before any attempt has finished, the wait check is skipped.
        if (last != null && nowMs - last < waitMs()) return false
        inFlight = true
        return true
    }

    @Synchronized
    fun end(nowMs: Long, succeeded: Boolean) {
        inFlight = false
        record(nowMs, succeeded)
    }

    /** Records a completed refresh outcome that did not pass through [begin]. */
    @Synchronized
    fun record(nowMs: Long, succeeded: Boolean) {
        lastFinishedMs = nowMs
        consecutiveFailures = if (succeeded) 0 else consecutiveFailures + 1
    }

    /**
     * The wait before an attempt is allowed: [freshMs] when the last attempt succeeded, otherwise a
     * doubling backoff ([retryMs] for the first failure, then doubling per further failure) capped at
     * [freshMs]. The shift itself is bounded by [MAX_RETRY_DOUBLINGS].
     */
    private fun waitMs(): Long {
        if (consecutiveFailures == 0) return freshMs
        val retries = consecutiveFailures - 1
        val shift = retries.coerceAtMost(MAX_RETRY_DOUBLINGS)
        // For example, with retryMs 1000 and freshMs 60000, three failures give shift 2, so the
        // wait is 4000. Seven failures give 64000, which is capped to 60000.
        return (retryMs shl shift).coerceAtMost(freshMs)
    }

    private companion object {
        // Upper bound for the backoff shift in waitMs.
        const val MAX_RETRY_DOUBLINGS = 20
    }
}
