/*
 * Wraps the session store's refresh attempt recorder as a function value taking a Long timestamp.
 */
package me.solnero.tv

import me.solnero.tv.data.TvSessionStore

/** Writes through [TvSessionStore.markRefreshAttempt] on [sessionStore]. */
internal class RefreshAttemptMarker(private val sessionStore: TvSessionStore) : (Long) -> Unit {
    override fun invoke(at: Long) { sessionStore.markRefreshAttempt(at) }
}
