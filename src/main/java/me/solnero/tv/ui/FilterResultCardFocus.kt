/*
 * Gives result cards their focus rules; only indexes 0, 3, 6 and so on redirect left focus.
 */
package me.solnero.tv.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Cards in the first column of the three-column grid send left focus back to the filter controls.
internal fun filterResultCardFocus(index: Int, filterReturnFocus: FocusRequester): FocusProperties.() -> Unit =
    {
        if (index % 3 == 0) {
            left = filterReturnFocus
        }
    }
