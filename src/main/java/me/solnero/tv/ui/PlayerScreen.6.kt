/*
 * Two private composables for the player screen: a button that skips a SkipSegment and a
 * full-screen error panel. The skip button takes its FocusRequester from the caller, so the caller
 * decides when focus moves onto it. Pressing the button only calls onSkip. The error panel's
 * buttons depend on which callbacks are non-null, and neither composable holds any state.
 */
package me.solnero.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import me.solnero.tv.data.SkipSegment

// Button that skips the current segment; falls back to a default label when the segment has none.
@Composable
private fun SkipSegmentButton(
    segment: SkipSegment,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onSkip: () -> Unit
) {
    // The focus requester is chained after the caller's modifier, so the caller's modifiers come
    // first. The caller should call requestFocus only once this button is composed, because an
    // unattached FocusRequester throws.
    Button(
        onClick = onSkip,
        modifier = modifier.focusRequester(focusRequester),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(5.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.92f),
            contentColor = Color(0xFF151515),
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black
        ),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 15.dp, bottom = 12.dp)
    ) {
        // ifBlank catches both empty and whitespace-only labels, so a label of "  " also gets the
        // default text. The explicit black color overrides the button's contentColor, so the text
        // looks the same focused or not.
        Text(
            segment.label.ifBlank { "Bỏ qua đoạn này" },
            color = Color.Black,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(10.dp))
        // The icon is decorative, so it has a null contentDescription and the label carries the
        // meaning. Its tint is fixed black to match the text.
        Icon(
            Icons.Default.SkipNext,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Black
        )
    }
}


// Full-screen error panel; retry and next-source buttons appear only when their callbacks are given.
@Composable
private fun PlayerFailure(
    message: String,
    onBack: () -> Unit,
    onRetry: (() -> Unit)? = null,
    onUseNextSource: (() -> Unit)? = null
) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(20.dp))
            // Buttons run left to right as retry, next source, then back. Back is the only one
            // always shown, so with both callbacks null the row holds just back.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                if (onRetry != null) Button(onClick = onRetry) { Text("Thử lại") }
                if (onUseNextSource != null) Button(onClick = onUseNextSource) { Text("Đổi nguồn") }
                Button(onClick = onBack) { Text("Quay lại") }
            }
        }
    }
}
