/*
 * Focus listener that writes its chip index into the shared focused-server state when focused, and
 * resets that state to -1 when the chip loses focus.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState

internal class ServerChipFocusChanged(
    private val index: Int,
    private val focusedServerItemIndex: MutableIntState,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused) {
            focusedServerItemIndex.intValue = index
        } else if (focusedServerItemIndex.intValue == index) {
            focusedServerItemIndex.intValue = -1
        }
    }
}
