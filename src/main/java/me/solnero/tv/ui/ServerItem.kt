/*
 * Renders one server chip with its name, episode count and selected state. Selecting it reports
 * the chip's index upward. Only the selected chip carries the shared focus requester, so
 * requesting that focus lands on the current server.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import me.solnero.tv.data.MovieServer

private class ServerItem(
    private val items: List<Any?>,
    private val selectedServer: Int,
    private val onSelectServer: (Int) -> Unit,
    private val selectedServerFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index] as MovieServer
        // A null or blank name falls back to a numbered label that counts from one. For example, a
        // blank name at index 0 shows "Máy chủ 1".
        val serverName = server.serverName?.takeIf { name -> name.isNotBlank() } ?: "Máy chủ ${index + 1}"
        // The count shown is the number of entries in taps.
        val episodeCount = server.taps.size
        val selected = index == selectedServer
        // Keyed on the callback and the index, so the handler is recreated only when either one
        // changes and stays the same object across recompositions.
        val selectServer = remember(onSelectServer, index) {
            ServerChipSelectAction(onSelectServer, index)
        }
        // The focus requester is attached only when this chip is the selected one.
        ServerChip(
            serverName,
            episodeCount,
            selected,
            selectServer,
            Modifier.then(if (index == selectedServer) Modifier.focusRequester(selectedServerFocus) else Modifier),
        )
    }
}
