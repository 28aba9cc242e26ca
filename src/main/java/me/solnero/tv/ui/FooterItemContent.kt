/*
 * Renders one footer chip as a focusable TV surface, taking its label from items at the given
 * index. Clicking the chip calls openCatalog with a title and a filter map built from that label.
 * Gaining focus launches a coroutine in footerFocusScope that waits briefly and then asks
 * azBottomRequester to scroll into view. The class is itself a composable function of item scope
 * and index, so it can be passed wherever such a lambda is expected.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * BringIntoViewRequester is experimental foundation API, so the class opts in.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class FooterItemContent(
    private val items: List<String>,
    private val openCatalog: (String, Map<String, String>) -> Unit,
    private val footerFocusScope: CoroutineScope,
    private val azBottomRequester: BringIntoViewRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val token = items[index]
        // "All" opens the full list with an empty filter map. Any other token, such as "B", sends
        // mapOf("startsWith" to "B") with a title that names the letter.
        Surface(
            onClick = {
                openCatalog(
                    if (token == "All") "Danh sách phim A–Z" else "Phim bắt đầu bằng $token",
                    if (token == "All") emptyMap() else mapOf("startsWith" to if (token == "#") "#" else token),
                )
            },
            modifier = Modifier.onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    // Each gain of focus starts a new coroutine, and earlier ones are not
                    // cancelled, so quick focus moves can queue several scrolls.
                    footerFocusScope.launch {
                        // Short pause before scrolling the A–Z row into view
                        delay(80)
                        // The requester is not attached to this Surface, so it scrolls the node it
                        // is bound to elsewhere, not this chip.
                        azBottomRequester.bringIntoView()
                    }
                }
            },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.White.copy(alpha = 0.1f),
                contentColor = Color.White,
                focusedContainerColor = NetflixRed,
                focusedContentColor = Color.White,
            ),
        ) {
            // The label is the raw token, such as "All" or "#".
            Text(
                text = token,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
