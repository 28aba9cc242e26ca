/*
 * Returns true only while the shared focused-server index equals this item's index, so -1 or any
 * other index gives false.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState

internal class ServerItemFocusedPredicate(
    private val targetIndex: Int,
    private val focusedServerItemIndex: MutableIntState,
) : () -> Boolean {
    override fun invoke(): Boolean =
        focusedServerItemIndex.intValue == targetIndex
}
