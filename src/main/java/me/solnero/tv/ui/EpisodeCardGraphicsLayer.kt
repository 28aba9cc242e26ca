/*
 * Scales an episode card by the same State-held factor on both axes, reading the value inside the
 * layer block on each update.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class EpisodeCardGraphicsLayer(
    private val imageScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = imageScale.value
        graphicsLayer.scaleY = imageScale.value
    }
}
