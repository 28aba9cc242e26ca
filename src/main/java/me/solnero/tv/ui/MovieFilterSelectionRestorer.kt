/*
 * Rebuilds a MovieFilterSelection from positional saved strings (categories, countries, movie
 * kind, year, sort name); absent positions become empty values.
 */
package me.solnero.tv.ui

internal object MovieFilterSelectionRestorer : (List<String>) -> MovieFilterSelection {
    override fun invoke(values: List<String>): MovieFilterSelection =
        MovieFilterSelection(
            categories = values.getOrNull(0).orEmpty().split(",").filter { it.isNotBlank() }.toSet(),
            countries = values.getOrNull(1).orEmpty().split(",").filter { it.isNotBlank() }.toSet(),
            movieKind = values.getOrNull(2).orEmpty(),
            year = values.getOrNull(3).orEmpty(),
            sort = values.getOrNull(4)?.let { savedName ->
                MovieFilterSort.entries.firstOrNull { it.name == savedName } ?: MovieFilterSort.UPDATED
            } ?: MovieFilterSort.UPDATED,
        )
}
