/*
 * Decides when a session refresh attempt is due.
 */
package me.solnero.tv.data

const val SESSION_REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L

fun sessionRefreshDue(
    lastAttemptAtMillis: Long?,
    nowMillis: Long
): Boolean {
    // Due if never attempted, if the clock moved backwards, or after 24 hours.
    return lastAttemptAtMillis == null ||
        nowMillis < lastAttemptAtMillis ||
        nowMillis - lastAttemptAtMillis >= SESSION_REFRESH_INTERVAL_MS
}
