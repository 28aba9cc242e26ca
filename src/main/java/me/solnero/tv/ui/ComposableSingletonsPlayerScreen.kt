/*
 * Keeps two row-scoped composable lambdas as object fields, so each is built once; both draw the
 * same text label.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

internal object `ComposableSingletons$PlayerScreenKt` {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text("Quay lại")
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Quay lại")
    }
}
