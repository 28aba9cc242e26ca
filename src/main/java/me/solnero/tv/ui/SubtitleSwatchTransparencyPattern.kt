/*
 * Fills the whole DrawScope with the transparency pattern from drawTransparencyPattern.
 */
package me.solnero.tv.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

internal object SubtitleSwatchTransparencyPattern : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        canvas.drawTransparencyPattern()
    }
}
