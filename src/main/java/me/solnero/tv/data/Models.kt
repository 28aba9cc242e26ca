/*
 * Normalizes raw top-view items into Movie values: toMovie trims fields and rejects incomplete
 * items, and toTopMovies filters, deduplicates and caps the result.
 */
package me.solnero.tv.data

const val TOP_MOVIE_VIEWS_LIMIT = 10

fun TopMovieViewItem.toMovie(): Movie? {
    val movieSlug = slug?.trim().orEmpty()
    val movieName = name?.trim().orEmpty()
    // Both slug and name must be non-blank after trimming, or the item is dropped.
    if (movieSlug.isEmpty() || movieName.isEmpty()) return null

    return Movie(
        id = id?.trim().orEmpty().ifEmpty { movieSlug },
        name = movieName,
        slug = movieSlug,
        originName = originName.presentOrNull(),
        posterUrl = posterUrl.presentOrNull(),
        thumbUrl = thumbUrl.presentOrNull(),
        // The API may send the year either as a number or as a string
        year = when (val rawYear = year) {
            is Number -> rawYear.toInt()
            is String -> rawYear.trim().toIntOrNull()
            else -> null
        },
        quality = quality.presentOrNull(),
        lang = lang.presentOrNull(),
        episodeCurrent = episodeCurrent.presentOrNull(),
        type = type.presentOrNull(),
        songNgu = songNgu == true,
        category = category.orEmpty(),
        country = country.orEmpty(),
    )
}

/**
 * The first item per slug wins, and duplicates are removed before the cap, so they never take any
 * of the ten slots.
 */
fun List<TopMovieViewItem>.toTopMovies(): List<Movie> =
    mapNotNull { it.toMovie() }
        .distinctBy { it.slug }
        .take(TOP_MOVIE_VIEWS_LIMIT)

/**
 * Blank strings and a lone "—" both become null.
 */
private fun String?.presentOrNull(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() && it != "—" }
