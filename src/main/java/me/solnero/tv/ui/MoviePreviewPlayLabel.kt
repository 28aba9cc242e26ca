/*
 * Draws the play button's content inside a Row: a play icon, a 7 dp gap, then bold black text
 * chosen from the loading and resume state.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import me.solnero.tv.data.ContinueWatchingEntry

@Composable
internal fun RowScope.MoviePreviewPlayLabel(resumeEntry: ContinueWatchingEntry?, loading: Boolean) {
    // No content description, since the text label next to it already names the action.
    Icon(
        Icons.Filled.PlayArrow,
        null,
        Modifier.size(27.dp),
    )
    Spacer(Modifier.width(7.dp))
    Text(
        when {
            // Loading is checked first, so a resume entry cannot change the label until loading
            // ends.
            loading -> "Đang tải…"
            resumeEntry != null -> "Tiếp tục xem"
            else -> "Phát"
        },
        color = Color.Black,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}
