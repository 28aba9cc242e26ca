/*
 * Draws the list-toggle icon in a Row, showing a check when the movie is a favorite and a plus
 * otherwise.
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

@Composable
internal fun RowScope.MoviePreviewFavoriteIcon(favorite: Boolean) {
    // The icon and its content description switch on the same flag, so screen readers announce the
    // action that matches the picture.
    Icon(
        if (favorite) Icons.Filled.Check else Icons.Filled.Add,
        if (favorite) "Xóa khỏi danh sách" else "Thêm vào danh sách",
        Modifier.size(26.dp),
    )
}
