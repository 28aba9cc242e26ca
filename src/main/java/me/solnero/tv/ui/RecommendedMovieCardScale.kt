/*
 * Scales a graphics layer uniformly from a State value. Reading that State in the layer block, not
 * in composition, means scale changes only redraw.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class RecommendedMovieCardScale(private val imageScale: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = imageScale.value
        graphicsLayer.scaleY = imageScale.value
    }
}
