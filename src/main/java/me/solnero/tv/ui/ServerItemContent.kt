/*
 * Composes one chip of the server list. It resolves the server at the index, builds its label, and
 * remembers a select callback and a focus listener before handing them to ServerChip. The focus
 * listener keeps the shared focusedServerItemIndex pointing at the focused chip. Only the chip at
 * selectedServer gets selectedServerFocus attached, so requesting that focus always targets the
 * selected server. Dirty bits follow the same scope/index slot scheme as the recommended movies
 * rows.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlin.jvm.functions.Function4
import me.solnero.tv.data.MovieServer

internal class ServerItemContent(
    private val items: List<MovieServer>,
    private val selectedServer: Int,
    private val onSelectServer: (Int) -> Unit,
    private val selectedServerFocus: FocusRequester,
    private val focusedServerItemIndex: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        // An unset scope slot is resolved through the composer: 4 means changed and 2 means
        // unchanged.
        if ((changed and 14) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // An unset index slot is resolved through the composer: 32 means changed and 16 means
        // unchanged.
        if ((changed and 112) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Any masked pattern other than 146, or a composer that is not skipping, forces the chip
        // to compose.
        if ((dirty and 731) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
                )
            }

            // The index must be inside items, or this lookup throws.
            val server = items[index]
            composer.startReplaceGroup(236809466)
            // A null or blank name falls back to a 1-based label, so index 0 shows "Máy chủ 1".
            val serverLabel = server.serverName.orEmpty().ifBlank { "Máy chủ ${index + 1}" }
            // Remembered callbacks are rebuilt when the index (or the select callback) changes.
            val indexBits = (dirty and 0x70) xor 0x30
            composer.startReplaceGroup(-2070563689)
            // The non-short-circuit `or` always runs composer.changed(onSelectServer), so that
            // slot is checked on every pass. Worked cases: a slot of 0x20 gives indexBits 16, and
            // (dirty and 0x30)==32 rebuilds the callback; 0x10 gives 32 and keeps it; 0x40 gives
            // 112 > 32, so the composer is asked about index.
            val selectInvalid = composer.changed(onSelectServer) or
                (indexBits > 32 && composer.changed(index) || (dirty and 0x30) == 32)
            var select = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, which happens on the first
            // composition, so a callback is always created then.
            if (selectInvalid || select === Composer.Empty) {
                select = ServerSelectAction(onSelectServer, index)
                composer.updateRememberedValue(select)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-2070559976)
            // The same index test as the select callback decides this rebuild, but without the
            // callback comparison.
            val focusChangedInvalid = indexBits > 32 && composer.changed(index) || (dirty and 0x30) == 32
            var onServerChipFocusChanged = composer.rememberedValue()
            if (focusChangedInvalid || onServerChipFocusChanged === Composer.Empty) {
                onServerChipFocusChanged = ServerChipFocusChanged(index, focusedServerItemIndex)
                composer.updateRememberedValue(onServerChipFocusChanged)
            }
            composer.endReplaceGroup()
            // rememberedValue returns an untyped value, so the remembered callbacks are cast back
            // to their function types for ServerChip.
            @Suppress("UNCHECKED_CAST")
            ServerChip(
                serverLabel,
                server.taps.size,
                index == selectedServer,
                select as () -> Unit,
                Modifier.onFocusChanged(onServerChipFocusChanged as (FocusState) -> Unit)
                    .then(if (index == selectedServer) Modifier.focusRequester(selectedServerFocus) else Modifier),
                composer,
                0,
                0
            )
            // Closes the replace group that wraps this chip's content.
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Parameters are unchanged and skipping is allowed, so the previous chip is kept as it
            // is.
            composer.skipToGroupEnd()
        }
    }
}
