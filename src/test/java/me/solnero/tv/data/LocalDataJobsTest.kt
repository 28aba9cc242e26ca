/*
 * Exercises the on-device stores under Robolectric with the test application's context. These are
 * TvLibrary's continue-watching and favourites lists, the subtitle settings store and JSON
 * decoder, cache clearing, and checks on a downloaded update file. Persistence is checked by
 * building a new store instance on the same context and reading its value. Each store is used as
 * its callers would, with writes followed by a fresh read.
 */
package me.solnero.tv.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalDataJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val source = PlaybackSource(serverName = "VC", url = "https://a.example/1.m3u8")

    private fun movie(slug: String) = Movie(id = slug, name = slug, slug = slug)
    private fun request(slug: String) = PlaybackRequest(movie(slug), listOf(source), slug, 0, 0, "tap-1", "Tập 1")
    private fun entry(slug: String, positionMs: Long, updatedAt: Long) =
        ContinueWatchingEntry(movie(slug), slug, 0, 0, "VC", "tap-1", "Tập 1", positionMs, 100_000, updatedAt)

    @Test
    fun continueWatchingKeepsTheLatestTwentyAndDropsShortAndFinishedProgress() {
        val library = TvLibrary(context)
        // Progress of 4 999 ms is dropped as too short.
        library.recordProgress(request("short"), source, 4_999, 100_000)
        (1..21).forEach { library.recordProgress(request("m$it"), source, 10_000, 100_000) }
        // 96 000 of 100 000 ms counts as finished, so m21 leaves the list. That leaves m20 down to
        // m2, newest first, 19 entries.
        library.recordProgress(request("m21"), source, 96_000, 100_000)
        assertEquals((20 downTo 2).map { "m$it" }, TvLibrary(context).continueWatching.value.map { it.movie.slug })
    }

    @Test
    fun syncedContinueWatchingLetsPendingEntriesWinAndFinishedOnesHideTheRemoteCopy() {
        // Pending "a" wins over remote "a" even though its updatedAt of 1 is older than 5. Pending
        // "b" at 97 % is finished, so it hides remote "b" instead of replacing it. The result
        // lists c (updatedAt 3) before a (updatedAt 1).
        val merged = mergeSyncedContinueWatching(
            remote = listOf(entry("a", 10_000, 5), entry("b", 10_000, 4), entry("c", 10_000, 3)),
            pending = listOf(entry("a", 20_000, 1), entry("b", 97_000, 9)),
        )
        assertEquals(listOf("c" to 10_000L, "a" to 20_000L), merged.map { it.movie.slug to it.positionMs })
    }

    @Test
    fun favouritesToggleKeepTheFiftyNewestAndPersist() {
        val library = TvLibrary(context)
        (1..51).forEach { library.toggleFavorite(movie("f$it")) }
        library.toggleFavorite(movie("f51"))
        val reloaded = TvLibrary(context)
        assertEquals(49, reloaded.favorites.value.size)
        assertTrue(reloaded.isFavorite("f50"))
        assertFalse(reloaded.isFavorite("f1"))
        assertFalse(reloaded.isFavorite("f51"))
    }

    @Test
    fun subtitleSettingsAreStoredWithinTheirBoundsAndReset() {
        val store = TvSubtitleSettingsStore(context)
        val defaults = defaultTvSubtitleSettings
        // Saving clamps and cleans the values: the colour is trimmed, fontSize 99 becomes 34,
        // bottom 5 becomes 12, and a NaN lineHeight falls back to the default. The value returned
        // is the one stored.
        val saved = store.save(
            defaults.copy(mode = TvSubtitleMode.DUAL, primary = defaults.primary.copy(color = "  red  ", fontSize = 99), bottom = 5, lineHeight = Float.NaN),
        )
        assertEquals(defaults.copy(mode = TvSubtitleMode.DUAL, primary = defaults.primary.copy(color = "red", fontSize = 34), bottom = 12), saved)
        assertEquals(saved, TvSubtitleSettingsStore(context).current)
        store.reset()
        assertEquals(defaults, TvSubtitleSettingsStore(context).current)
        // Decoding is lenient. The mode is trimmed and matched regardless of case, and a wrongly
        // typed "primary" keeps the default. The string "7" is read as a number, and bottom 1000
        // is capped at 88.
        val decoded = TvSubtitleSettingsJson.decode("""{"mode":" Dual ","primary":[1],"padding":"7","bottom":1000}""")
        assertEquals(defaults.copy(mode = TvSubtitleMode.DUAL, padding = 7, bottom = 88), decoded)
        // JSON that is not an object decodes to null.
        assertNull(TvSubtitleSettingsJson.decode("[]"))
        // DUAL without a secondary track falls back to ON, and ON without a primary track falls
        // back to OFF.
        assertEquals(TvSubtitleMode.ON, resolveTvSubtitleMode(TvSubtitleMode.DUAL, hasPrimarySubtitle = true, hasSecondarySubtitle = false))
        assertEquals(TvSubtitleMode.OFF, resolveTvSubtitleMode(TvSubtitleMode.ON, hasPrimarySubtitle = false, hasSecondarySubtitle = true))
    }

    @Test
    fun cacheClearClearsTheLayersOfItsTarget() = runBlocking {
        // The network runtime is set up first, since the cache manager clears its layers.
        TvNetworkRuntime.initialize(context)
        val manager = TvCacheManager(context)
        // IMAGES covers one layer, and ALL covers three, each reported as cleared with none
        // failed.
        assertEquals(TvCacheClearResult(clearedLayers = 1, failedLayers = 0), manager.clear(TvCacheTarget.IMAGES))
        assertEquals(TvCacheClearResult(clearedLayers = 3, failedLayers = 0), manager.clear(TvCacheTarget.ALL))
    }

    @Test
    fun downloadedUpdateThatIsEmptyOrNoApkIsRefused() {
        val manager = TvAppUpdateManager(context)
        val file = manager.updateFile(33)
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(0))
        // An empty file fails with IllegalArgumentException and a non-APK file with
        // IllegalStateException, so the two cases are told apart by type.
        assertTrue(runCatching { manager.validateDownloadedApk(file, 33) }.exceptionOrNull() is IllegalArgumentException)
        file.writeText("not an apk")
        assertTrue(runCatching { manager.validateDownloadedApk(file, 33) }.exceptionOrNull() is IllegalStateException)
    }
}
