/*
 * Checks the pure rules of the data layer on the plain JVM, with no Android runtime. It covers how
 * a movie's servers and episodes become playback requests with fallbacks, how a saved
 * continue-watching entry maps back onto a server and episode, how session renewal and
 * stale-refresh retries are timed, and which downloaded update APKs are accepted. The timed rules
 * take their clock and storage as lambdas, so each test moves time by hand. The only state shared
 * between tests is the read-only `movie` fixture.
 */
package me.solnero.tv.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    /**
     * The second server has no name, and it lists its episodes in reverse order ("Tập 02" before
     * "Tập 01"). So a fallback has to be matched by episode number, not by position. The first URL
     * carries surrounding spaces, which the built request drops.
     */
    private val movie = Movie(
        slug = "m",
        name = "Phim",
        servers = listOf(
            MovieServer(
                serverName = "Vicdn (HD)",
                providerCode = "vc",
                taps = listOf(
                    Episode(id = "e1", name = "Tập 1", slug = "tap-1", linkM3u8 = " https://a.example/1.m3u8 "),
                    Episode(id = "e2", name = "Tập 2", slug = "tap-2", linkM3u8 = "https://a.example/2.m3u8"),
                ),
            ),
            MovieServer(
                providerCode = "nc",
                taps = listOf(
                    Episode(name = "Tập 02", linkM3u8 = "https://b.example/2.m3u8"),
                    Episode(name = "Tập 01", linkM3u8 = "https://b.example/1.m3u8"),
                ),
            ),
        ),
    )

    @Test
    fun playbackPutsTheSelectedEpisodeFirstWithMatchingEpisodesOfOtherServersAsFallbacks() {
        val first = firstPlayableRequest(movie)!!
        assertEquals("Phim · Tập 1", first.title)
        assertEquals(listOf("https://a.example/1.m3u8", "https://b.example/1.m3u8"), first.sources.map { it.url })
        // The unnamed second server gets the label "Máy chủ 2" from its position, counted from 1.
        assertEquals(listOf("Vicdn (HD)", "Máy chủ 2"), first.sources.map { it.serverName })
        // Each source keeps its own server's episode index: "Tập 01" sits at index 1 on the
        // reversed second server.
        assertEquals(listOf(0, 1), first.sources.map { it.episodeIndex })
        val second = nextPlaybackRequest(first)!!
        assertEquals(listOf("https://a.example/2.m3u8", "https://b.example/2.m3u8"), second.sources.map { it.url })
        // Tập 2 is the last episode of the selected server, so there is no next request.
        assertNull(nextPlaybackRequest(second))
        // Server index 2 is past the two servers, so the result is null rather than an exception.
        assertNull(playbackRequest(movie, serverIndex = 2, episodeIndex = 0))
    }

    @Test
    fun resumeFindsTheSavedServerByNormalizedNameAndTheEpisodeBySlugOrNumber() {
        fun entry(serverName: String, episodeSlug: String) = ContinueWatchingEntry(
            movie = movie, title = "", serverIndex = 1, episodeIndex = 0, serverName = serverName,
            episodeSlug = episodeSlug, episodeName = "", positionMs = 42_000, durationMs = 100_000, updatedAt = 1,
        )
        // The entry saves serverIndex 1, yet "VC · HD" resolves to server 0, so the saved name
        // decides, not the saved index. The slug tap-2 finds episode index 1, and the saved 42 000
        // ms position is carried over.
        val resumed = resumePlaybackRequest(movie, entry("VC · HD", "tap-2"))!!
        assertEquals(0 to 1, resumed.serverIndex to resumed.episodeIndex)
        assertEquals(42_000L, resumed.resumePositionMs)
        // With an empty name, server 1 is used, and "tap-01" finds "Tập 01" by its number at index
        // 1.
        assertEquals(1 to 1, resumePlaybackRequest(movie, entry("", "tap-01"))!!.let { it.serverIndex to it.episodeIndex })
        // A name matching no server gives null instead of a guess.
        assertNull(resumePlaybackRequest(movie, entry("Other", "tap-1")))
    }

    @Test
    fun sessionIsRenewedOncePerDayAndRetriedAfterAFailure() = runBlocking {
        var now = 100_000_000L
        var last = 0L
        var calls = 0
        var failing = true
        val refresher = SessionRefresher(
            refresh = { calls++; if (failing) throw IOException() else SessionRefreshResponse(renewed = true, accessToken = "new") },
            lastAttemptAt = { last },
            markAttempt = { last = it },
            now = { now },
        )
        // A failed refresh returns null and leaves the last attempt at 0, so the next call tries
        // again at once.
        assertNull(refresher.renewIfDue("old"))
        assertEquals(0L, last)
        failing = false
        assertEquals("new", refresher.renewIfDue("old"))
        assertEquals(now, last)
        // Moving one ms short of the interval is not yet due: the call count stays at 2, so
        // refresh is not invoked.
        now += SESSION_REFRESH_INTERVAL_MS - 1
        assertNull(refresher.renewIfDue("old"))
        assertEquals(2, calls)
        // A last attempt later than now, as after the clock moving back, counts as due.
        assertTrue(sessionRefreshDue(lastAttemptAtMillis = now + 1, nowMillis = now))
    }

    @Test
    fun staleRefreshWaitsTheFreshTimeAfterSuccessAndBacksOffAfterFailures() {
        val gate = StaleRefreshGate(freshMs = 60_000, retryMs = 1_000)
        assertTrue(gate.begin(0))
        // While a refresh is in flight, a second begin is refused.
        assertFalse(gate.begin(1))
        gate.end(0, succeeded = false)
        assertFalse(gate.begin(999))
        assertTrue(gate.begin(1_000))
        gate.end(1_000, succeeded = false)
        // The retry wait doubles per consecutive failure: 1 000 ms after the first, then 2 000 ms
        // after the second, from 1 000 to 3 000.
        assertFalse(gate.begin(2_999))
        assertTrue(gate.begin(3_000))
        gate.end(3_000, succeeded = true)
        // After a success at 3 000, the gate stays shut for freshMs, until 3 000 + 60 000 = 63
        // 000.
        assertFalse(gate.begin(62_999))
        assertTrue(gate.begin(63_000))
    }

    @Test
    fun updateApkMustBeThisAppWithAVersionAboveTheInstalledOneAndReachingTheExpectedOne() {
        // The arguments are the installed package and version, the APK's package and version, then
        // the expected version: 34 is above 32 and reaches 33.
        assertNull(updateValidationError("me.solnero.tv", 32, "me.solnero.tv", 34, 33))
        assertNotNull(updateValidationError("me.solnero.tv", 32, "other.app", 34, 33))
        // An equal version is refused, and below, so is 33 when 34 was expected.
        assertNotNull(updateValidationError("me.solnero.tv", 32, "me.solnero.tv", 32, 32))
        assertNotNull(updateValidationError("me.solnero.tv", 32, "me.solnero.tv", 33, 34))
    }
}
