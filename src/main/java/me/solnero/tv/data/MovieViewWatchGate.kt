/*
 * Adds up real playback time from pairs of position and clock samples, skipping pauses, rewinds
 * and seeks, and returns true exactly once, when the total reaches the threshold.
 */
package me.solnero.tv.data

class MovieViewWatchGate(private val thresholdMs: Long = MOVIE_VIEW_MIN_WATCH_MS) {
    private var lastPositionMs: Long? = null
    private var lastClockMs: Long? = null
    private var watchedMs: Long = 0
    var qualified = false
        private set

    fun onPosition(positionMs: Long, clockMs: Long): Boolean {
        val prevPosition = lastPositionMs
        val prevClock = lastClockMs
        lastPositionMs = positionMs
        lastClockMs = clockMs

        // The first sample only sets the baseline.
        if (prevPosition == null || prevClock == null) return false

        val delta = positionMs - prevPosition
        val elapsed = clockMs - prevClock
        if (delta <= 0 || elapsed <= 0) return false
        // A jump larger than twice the clock time plus one second counts as a seek: going from 0
        // to 5000 ms over 1000 ms exceeds 3000 and is not credited.
        if (delta > elapsed * 2 + 1000) return false

        return credit(minOf(delta, elapsed))
    }

    private fun credit(ms: Long): Boolean {
        if (qualified || ms <= 0) return false
        watchedMs += ms
        if (watchedMs < thresholdMs) return false
        qualified = true
        return true
    }
}

/**
 * Default watch time the gate needs, thirty seconds in milliseconds.
 */
const val MOVIE_VIEW_MIN_WATCH_MS = 30_000L
