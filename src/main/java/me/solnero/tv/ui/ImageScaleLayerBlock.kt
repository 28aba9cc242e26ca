/*
 * Scales a graphics layer evenly on both axes from one shared state, reading the value each time
 * the block runs rather than when it is built.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ImageScaleLayerBlock(
    private val imageScale: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = imageScale.value
        graphicsLayer.scaleY = imageScale.value
    }
}
