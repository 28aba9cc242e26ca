/*
 * Composes one row of the recommended movies list. It looks up the movie at the list index and
 * shows a RecommendedMovieCard whose click opens that movie.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.functions.Function4
import me.solnero.tv.data.Movie

internal class RecommendedMoviesItemContent(
    private val items: List<Movie>,
    private val openMovie: (Movie) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope slot (mask 0xe) unset, the composer decides it: 0x4 means
        // changed and 0x2 means unchanged.
        if ((changed and 0xe).let { it == 0 }) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // The index slot (mask 0x70) is filled the same way: 0x20 means changed and 0x10 means
        // unchanged.
        if ((changed and 0x70).let { it == 0 }) {
            dirty = dirty or if (composer.changed(i)) 0x20 else 0x10
        }
        // The item is skipped only when dirty masked with 0x2db equals exactly 0x92 and the
        // composer allows skipping; any other pattern recomposes the card.
        if (dirty and 0x2db == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
                )
            }
            // The index comes from the lazy list and must lie inside items, or this lookup throws.
            val movie = this.items[i]
            composer.startReplaceGroup(-1954174679)
            // Each pass builds a new click action that pairs openMovie with this movie, and passes
            // 0x8 as the card's changed bits.
            RecommendedMovieCard(
                movie,
                RecommendedMovieOpenAction(this.openMovie, movie),
                composer,
                0x8
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
