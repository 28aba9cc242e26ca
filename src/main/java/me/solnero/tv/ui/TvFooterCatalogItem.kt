/*
 * Returns an item-content lambda that turns each footer label into a clickable chip. The click
 * callback is built by TvFooterOpenCatalog and remembered per label and callback, so recomposition
 * reuses it unless either one changes. Every chip passes the same coroutine scope and
 * BringIntoViewRequester to TvFooterFocusChanged for its focus events. A chip is translucent white
 * when idle and NetflixRed when focused. An index of items.size or more throws.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope

/** Builds the footer catalog chips. */
@Composable
fun TvFooterCatalogItem(
    items: List<String>,
    openCatalog: (String, String) -> Unit,
    footerFocusScope: CoroutineScope,
    azBottomRequester: BringIntoViewRequester,
): @Composable (LazyItemScope.(Int) -> Unit) = { index ->
    val label = items[index]
    val openThisCatalog = remember(label, openCatalog) { TvFooterOpenCatalog(label, openCatalog) }
    Surface(
        onClick = openThisCatalog,
        modifier = Modifier.onFocusChanged(TvFooterFocusChanged(footerFocusScope, azBottomRequester)),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.10f),
            contentColor = Color.White,
            focusedContainerColor = NetflixRed,
            focusedContentColor = Color.White,
        ),
    ) {
        // The label is the chip's only content, and since the Surface has no size of its own, this
        // padding sets the chip's size.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
