/*
 * Makes a grid item span the full width of its line.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal val filterResultSpan: (LazyGridItemSpanScope) -> GridItemSpan = {
    GridItemSpan(it.maxLineSpan)
}
