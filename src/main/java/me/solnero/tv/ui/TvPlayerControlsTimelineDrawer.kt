/*
 * Draws the player timeline: a thin track, the filled share of it, and a knob when the timeline is
 * focused.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private class TvPlayerControlsTimelineDrawer(
    private val progress: Float,
    private val timelineFocusedState: MutableState<Boolean>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) = with(drawScope) {
        // Both bars are 4 dp tall and centred on this line, starting 2 dp above it.
        val y = size.height / 2f
        drawRect(
            color = Color.White.copy(alpha = .28f),
            topLeft = Offset(0f, y - 2.dp.toPx()),
            size = Size(size.width, 4.dp.toPx()),
        )
        // The fill scales with progress: at 400 px wide and 0.25 progress it spans 100 px, and the
        // knob sits at x = 100.
        drawRect(
            color = PanelYellow,
            topLeft = Offset(0f, y - 2.dp.toPx()),
            size = Size(size.width * progress, 4.dp.toPx()),
        )
        // The focus state is read during drawing rather than passed in as a fixed value.
        if (timelineFocusedState.value) {
            drawCircle(
                color = PanelYellow,
                radius = 7.dp.toPx(),
                center = Offset(size.width * progress, y),
            )
        }
    }
}
