/*
 * Keeps two row-scoped composable lambdas as object fields, so each is built once, and each draws
 * one bold text label.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal object `ComposableSingletons$TvUpdateDialogKt` {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Để sau",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Same bold weight as the first label but one size smaller, 14sp against 15sp.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Mở liên kết",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
