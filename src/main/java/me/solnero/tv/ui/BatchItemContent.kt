/*
 * Renders one EpisodeBatchChip per lazy-list position, marking the chip whose position equals
 * activeBatch.index as selected and giving only that chip selectedBatchFocus. Focus callbacks
 * write into two shared MutableIntState values the caller reads.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class BatchItemContent(
    private val items: List<DetailEpisodeBatch>,
    private val activeBatch: DetailEpisodeBatch?,
    private val focusedBatchIndex: MutableIntState,
    private val activeBatchIndex: MutableIntState,
    private val selectedBatchFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A null activeBatch selects no chip and attaches no requester.
        val batch = items[index]
        // onFocus sets both the focused and the active index, so moving focus across chips also
        // switches the active batch; onFocusChange only tracks focus.
        EpisodeBatchChip(
            batch.label,
            selected = activeBatch?.index == index,
            onFocus = {
                focusedBatchIndex.intValue = index
                activeBatchIndex.intValue = index
            },
            onFocusChange = { focused ->
                if (focused) {
                    // Clearing only while the stored index is still this chip's keeps a newer
                    // focus intact: when focus moves from chip 2 to chip 3 and 3's gain arrives
                    // first, 2's loss leaves 3 stored.
                    focusedBatchIndex.intValue = index
                } else if (focusedBatchIndex.intValue == index) {
                    // -1 means no batch chip currently holds focus
                    focusedBatchIndex.intValue = -1
                }
            },
            modifier = if (activeBatch?.index == index) Modifier.focusRequester(selectedBatchFocus) else Modifier,
        )
    }
}
