/*
 * Draws the add or check icon inside a favorite toggle button, chosen from a fixed flag and called
 * from a row-shaped slot.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon

internal class FavoriteButtonContent(private val favorite: Boolean) {
    @Composable
    fun RowScope.Content() {
        // The icon and its content description switch together, so the spoken label always matches
        // the symbol shown.
        Icon(
            if (favorite) Icons.Filled.Check else Icons.Filled.Add,
            contentDescription = if (favorite) "Xóa khỏi danh sách" else "Thêm vào danh sách",
            modifier = Modifier.size(26.dp),
        )
    }
}
