/*
 * A graphics-layer block that scales both axes by imageScale; the State is read inside the block,
 * so each draw uses its current value.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MovieCardScaleLayer(private val imageScale: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = imageScale.value
        graphicsLayer.scaleY = imageScale.value
    }
}
