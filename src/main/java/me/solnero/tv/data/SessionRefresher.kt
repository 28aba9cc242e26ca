/*
 * Renews an access token no more often than sessionRefreshDue allows. The network call, the stored
 * last-attempt time and the clock are all passed in. An attempt is recorded only after refresh
 * returns, so a thrown failure lets the very next call try again.
 */
package me.solnero.tv.data

import java.util.concurrent.CancellationException

/**
 * Best-effort access-token renewal, rate-limited through [sessionRefreshDue].
 */
class SessionRefresher(
    private val refresh: suspend (accessToken: String) -> SessionRefreshResponse,
    private val lastAttemptAt: () -> Long?,
    private val markAttempt: (Long) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * @param accessToken the current session token to renew.
     * @return the renewed token when the service rotated one, else null. Silent no-op when not
     *   due or when the network/service fails — the next call retries.
     */
    suspend fun renewIfDue(accessToken: String): String? {
        // This time is read once, so the due check and the recorded attempt use the same instant.
        val nowMs = now()
        if (!sessionRefreshDue(lastAttemptAtMillis = lastAttemptAt(), nowMillis = nowMs)) return null

        val res = try {
            refresh(accessToken)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // treated as a failed refresh.
            throw e
        } catch (_: Exception) {
            return null
        }
        // Record the attempt only once we actually reached the service; a network failure stays
        // immediately retryable.
        markAttempt(nowMs)

        val renewed = res.accessToken
        // A response that says it renewed but carries a blank token still yields null.
        return if (res.renewed && !renewed.isNullOrBlank()) renewed else null
    }
}
