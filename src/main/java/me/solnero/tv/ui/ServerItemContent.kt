/*
 * Composes one chip of the server list. It resolves the server at the index, builds its label, and
 * remembers a select callback and a focus listener before handing them to ServerChip. The focus
 * listener keeps the shared focusedServerItemIndex pointing at the focused chip. Only the chip at
 * selectedServer gets selectedServerFocus attached, so requesting that focus always targets the
 * selected server.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import me.solnero.tv.data.MovieServer

internal class ServerItemContent(
    private val items: List<MovieServer>,
    private val selectedServer: Int,
    private val onSelectServer: (Int) -> Unit,
    private val selectedServerFocus: FocusRequester,
    private val focusedServerItemIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this lookup throws.
        val server = items[index]
        // A null or blank name falls back to a 1-based label, so index 0 shows "Máy chủ 1".
        val serverLabel = server.serverName.orEmpty().ifBlank { "Máy chủ ${index + 1}" }
        // Remembered callbacks are rebuilt when the index (or the select callback) changes.
        val select = remember(onSelectServer, index) { ServerSelectAction(onSelectServer, index) }
        val onServerChipFocusChanged = remember(index) { ServerChipFocusChanged(index, focusedServerItemIndex) }
        ServerChip(
            serverLabel,
            server.taps.size,
            index == selectedServer,
            select,
            Modifier.onFocusChanged(onServerChipFocusChanged)
                .then(if (index == selectedServer) Modifier.focusRequester(selectedServerFocus) else Modifier),
        )
    }
}
