/*
 * Draws a playback timeline: a faint full-width track, a yellow filled portion proportional to
 * progress, and a knob at the progress point shown only while the timeline is focused.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private class TimelineProgressDrawer(
    private val progress: Float,
    private val timelineFocused: MutableState<Boolean>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            // Both bars are 4 dp tall and centred vertically, starting 2 dp above the middle.
            val centerY = size.height / 2f
            drawRect(
                color = Color.White.copy(alpha = 0.28f),
                topLeft = androidx.compose.ui.geometry.Offset(0f, centerY - 2.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(size.width, 4.dp.toPx()),
            )
            drawRect(
                color = PanelYellow,
                topLeft = androidx.compose.ui.geometry.Offset(0f, centerY - 2.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(size.width * progress, 4.dp.toPx()),
            )
            if (timelineFocused.value) {
                drawCircle(
                    color = PanelYellow,
                    radius = 7.dp.toPx(),
                    center = androidx.compose.ui.geometry.Offset(size.width * progress, centerY),
                )
            }
        }
    }
}
