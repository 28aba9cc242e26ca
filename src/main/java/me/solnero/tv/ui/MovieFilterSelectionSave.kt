/*
 * Saves a filter selection as five strings and rebuilds it from them. Category and country sets
 * are sorted and comma-joined, so {b, a} saves as "a,b". On restore, missing entries read as empty
 * and blank pieces are dropped, so an empty set comes back empty. An unknown sort name falls back
 * to UPDATED.
 */
package me.solnero.tv.ui

import androidx.compose.runtime.saveable.listSaver

internal val MovieFilterSelectionSaver = listSaver<MovieFilterSelection, String>(
    save = {
        listOf(
            it.categories.sorted().joinToString(","),
            it.countries.sorted().joinToString(","),
            it.movieKind,
            it.year,
            it.sort.name
        )
    },
    restore = {
        MovieFilterSelection(
            categories = it.getOrNull(0).orEmpty()
                .split(",")
                .filter { value -> value.isNotBlank() }
                .toSet(),
            countries = it.getOrNull(1).orEmpty()
                .split(",")
                .filter { value -> value.isNotBlank() }
                .toSet(),
            movieKind = it.getOrNull(2).orEmpty(),
            year = it.getOrNull(3).orEmpty(),
            sort = it.getOrNull(4)
                ?.let { name -> MovieFilterSort.entries.find { option -> option.name == name } }
                ?: MovieFilterSort.UPDATED
        )
    }
)
