/*
 * Draws the inside of a preview play button: a play icon, a 7 dp gap, then a bold black label
 * chosen from the loading flag and the resume entry. The flag is a MutableState read during
 * composition, so flipping it recomposes the label.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import me.solnero.tv.data.ContinueWatchingEntry

private class PreviewPlayButtonContent(
    private val resumeEntry: ContinueWatchingEntry?,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(27.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text =
                when {
                    // Loading is checked first, so it wins: loading true with a resume entry still
                    // shows the loading text. Otherwise a non-null resumeEntry picks the resume
                    // label, and null falls through to the plain play label.
                    loading.value -> "Đang tải…"
                    resumeEntry != null -> "Tiếp tục xem"
                    else -> "Phát"
                },
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
