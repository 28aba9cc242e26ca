/*
 * Draws a horizontal slider: a faint full-width track, a PanelYellow fill up to the value's
 * position, and a circular thumb at the fill's end. Focus enlarges the thumb and turns it white.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class SubtitleSliderDrawer(
    private val value: Float,
    private val min: Float,
    private val max: Float,
    private val focused: MutableState<Boolean>,
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        val centerY = canvas.size.height / 2f
        val range = max - min
        // Maps value into 0..1 of the min..max range, clamped so values outside it pin the thumb
        // to an edge; e.g. 1.5 in 0.5..2.5 gives 0.5, placing the thumb at half the width.
        val progress = ((value - min) / range).coerceIn(0f, 1f)
        drawRoundLine(
            colour = Color.White.copy(alpha = 0.35f),
            startY = centerY,
            endX = canvas.size.width,
            canvas = canvas,
        )
        // Drawn after the track so the fill paints over it.
        drawRoundLine(
            colour = PanelYellow,
            startY = centerY,
            endX = canvas.size.width * progress,
            canvas = canvas,
        )
        val thumbRadius = with(canvas) { if (focused.value) 8.dp.toPx() else 6.dp.toPx() }
        val thumbColour = if (focused.value) Color.White else PanelYellow
        val thumbCenter = Offset(
            x = canvas.size.width * progress,
            y = centerY,
        )
        canvas.drawCircle(
            color = thumbColour,
            radius = thumbRadius,
            center = thumbCenter,
        )
    }
}
