/*
 * Assembles the home screen state by loading hot movies and the songNgu list in parallel while
 * site settings drive the configured slider sections. It then merges the sections and fails only
 * if nothing loaded.
 */
package me.solnero.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class HomeStateLoader(private val model: TvViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): HomeState {
        val hotDeferred = scope.async { HotMoviesLoader(model)() }
        // If settings fail to load, the limit falls back to 24, there are no configured rows and
        // the slider UI is grid.
        val settings = runCatching { model.api.siteSettings().data?.settings }.getOrNull()
        val fallbackLimit = settings?.homepageMovieLimit ?: 24
        val rawSliderRows = settings?.homepageSliderRows.orEmpty()
        val sliderUi = settings?.homepageSliderUi ?: "grid"
        val sliderConfigs = parseSliderRows(rawSliderRows, fallbackLimit, sliderUi)
        val songNguDeferred = scope.async { SongNguLoader(model, fallbackLimit)() }

        // coroutineScope suspends until every configured section has finished loading.
        val configuredSections = coroutineScope {
            ConfiguredSectionsLoader(sliderConfigs, model)(this)
        }

        val mergedSections = buildList {
            // The songNgu section comes first, and only when it is non-empty; empty configured
            // sections are dropped.
            songNguDeferred.await().takeIf { it.isNotEmpty() }?.let {
                add(HomeSliderSection("Phim Song Ngữ", it, "backdropPoster"))
            }
            addAll(configuredSections.filter { it.movies.isNotEmpty() })
        }

        val hot = hotDeferred.await()
        // Throws only when hot movies and all sections are empty.
        val hasLoadError = hot.isEmpty() && mergedSections.isEmpty()
        if (hasLoadError) throw IllegalStateException("Không thể kết nối máy chủ")
        return HomeState(false, hot, mergedSections)
    }
}
