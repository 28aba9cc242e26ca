/*
 * Wraps the session store's last refresh attempt lookup as a function value returning an optional
 * timestamp.
 */
package me.solnero.tv

import me.solnero.tv.data.TvSessionStore

/** Reads [TvSessionStore.lastRefreshAttemptAt] from [sessionStore]. */
internal class LastRefreshAttemptReader(private val sessionStore: TvSessionStore) : () -> Long? {
    override fun invoke(): Long? = sessionStore.lastRefreshAttemptAt()
}
