/*
 * Starts one async load per slider config in the caller's scope, then waits for all of them and
 * returns the sections in config order.
 */
package me.solnero.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ConfiguredSectionsLoader(
    private val configs: List<SliderConfig>,
    private val model: TvViewModel
) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ): List<HomeSliderSection> = configs.map { config ->
        scope.async { ConfiguredSectionLoader(config, model)() }
    }.awaitAll()
}
