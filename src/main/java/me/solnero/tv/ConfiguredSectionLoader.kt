/*
 * Builds one slider section for a config by querying filtered movies, newest modified first; a
 * failed call or null data gives an empty movie list, not an error.
 */
package me.solnero.tv

internal class ConfiguredSectionLoader(
    private val config: SliderConfig,
    private val model: TvViewModel
) {
    suspend operator fun invoke(): HomeSliderSection {
        val requestFilters = buildMap {
            put("limit", config.quantity.toString())
            put("sortField", "modified.time")
            put("sortType", "desc")
            // Added last, so config filters can override the default limit and sort keys.
            putAll(config.filters)
        }
        val movies = runCatching { model.api.filteredMovies(requestFilters).data?.items.orEmpty() }
            .getOrDefault(emptyList())
        return HomeSliderSection(config.title, movies, config.sliderUi)
    }
}
