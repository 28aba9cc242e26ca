/*
 * Sends each trimmed, non-empty movie slug with the install id at most once per instance, and
 * forgets the slug when sending fails or is cancelled so a later record can retry it.
 */
package me.solnero.tv.data

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MovieViewReporter(
    private val installId: String,
    private val scope: CoroutineScope,
    private val send: suspend (installId: String, movieSlug: String) -> Unit,
) {
    private val recorded = LinkedHashSet<String>()

    fun record(slug: String) {
        val movieSlug = slug.trim()
        if (movieSlug.isEmpty()) return

        // Both record and the launched coroutine touch the set, so every access is synchronized.
        synchronized(recorded) {
            if (!recorded.add(movieSlug)) return
        }

        scope.launch {
            try {
                send(installId, movieSlug)
            } catch (error: CancellationException) {
                // Forget first, then rethrow so cancellation still reaches the scope.
                forget(movieSlug)
                throw error
            } catch (_: Throwable) {
                forget(movieSlug)
            }
        }
    }

    private fun forget(key: String) {
        synchronized(recorded) {
            recorded.remove(key)
        }
    }
}
