/*
 * Returns true only while the shared focused-episode index equals this episode's focus index, and
 * false otherwise.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableIntState

internal class EpisodeFocusedPredicate(
    private val episodeFocusIndex: Int,
    private val focusedEpisodeItemIndex: MutableIntState,
) : () -> Boolean {
    override fun invoke(): Boolean =
        focusedEpisodeItemIndex.intValue == episodeFocusIndex
}
