/*
 * Groups the authorization, movie slug, request and entry of one watch record.
 */
package me.solnero.tv

import me.solnero.tv.data.ContinueWatchingEntry
import me.solnero.tv.data.RecordWatchRequest

internal data class PendingWatchHistory(
    val authorization: String,
    val movieSlug: String,
    val request: RecordWatchRequest,
    val entry: ContinueWatchingEntry
)
