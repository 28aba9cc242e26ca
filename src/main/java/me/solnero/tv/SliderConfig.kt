/*
 * Groups a slider's title, quantity, UI style and filter parameters.
 */
package me.solnero.tv

internal data class SliderConfig(
    val title: String,
    val quantity: Int,
    val sliderUi: String,
    val filters: Map<String, String>
)
