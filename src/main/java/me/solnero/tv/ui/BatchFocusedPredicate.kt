/*
 * Returns true only while the shared focused-batch index equals this batch's target index, and
 * false otherwise.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState

internal class BatchFocusedPredicate(
    private val targetIndex: Int,
    private val focusedBatchIndex: MutableIntState,
) : () -> Boolean {
    override fun invoke(): Boolean =
        focusedBatchIndex.intValue == targetIndex
}
