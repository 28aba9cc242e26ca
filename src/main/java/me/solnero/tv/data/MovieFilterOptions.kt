/*
 * Holds the category and country choices offered for filtering, both empty by default.
 */
package me.solnero.tv.data

data class MovieFilterOptions(
    val categories: List<FilterTaxonomy> = emptyList(),
    val countries: List<FilterTaxonomy> = emptyList(),
)
