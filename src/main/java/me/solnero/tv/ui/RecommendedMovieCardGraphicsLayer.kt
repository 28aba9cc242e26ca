/*
 * Scales a recommended movie card by one State-held factor on both axes, reading the value inside
 * the layer block whenever the layer updates.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RecommendedMovieCardGraphicsLayer(
    private val imageScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = imageScale.value
        graphicsLayer.scaleY = imageScale.value
    }
}
