package me.solnero.tv.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.google.firebase.sessions.SessionLifecycleService
import org.robolectric.Robolectric
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import com.google.firebase.FirebaseApp
import me.solnero.tv.data.Movie
import me.solnero.tv.data.PlaybackRequest
import me.solnero.tv.data.PlaybackSource
import me.solnero.tv.data.PlaybackSourceKind
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerScreenTest {
    @get:Rule(order = 0) val register = RegisterComposeActivity()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var server: StubServer
    private val progress = mutableListOf<Long>()
    private val serverChanges = mutableListOf<Pair<String, String>>()

    @Before
    fun setUp() {
        val app = compose.activity.application
        // The device binds Firebase's session service; Robolectric binds only services it is given.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SessionLifecycleService::class.java),
            Robolectric.setupService(SessionLifecycleService::class.java).onBind(Intent()),
        )
        FirebaseApp.initializeApp(app)
        server = StubServer.start()
        // The stub's segments carry AAC audio; the device's decoder is a stand-in that outputs silence.
        val name = "stand-in.aac.decoder"
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { _, output -> output.put(ByteArray(4096)) })
    }

    @After
    fun tearDown() = server.stop()

    private fun hls(episodeId: String, fallback: Boolean = false) =
        PlaybackSource("Server $episodeId", "${server.baseUrl}/hls/$episodeId/index.m3u8", episodeId, isFallback = fallback)

    private fun play(vararg sources: PlaybackSource) = compose.setContent {
        PlayerScreen(
            request = PlaybackRequest(Movie(slug = "thanh-pho-trong-guong"), sources.toList(), "Phim · Tập 1", 0, 0, "tap-1", "Tập 1"),
            onBack = {},
            onProgress = { _, position, _ -> progress += position },
            onFinished = {},
            onSelectRequest = {},
            onManualServerChange = { previous, next -> serverChanges += previous.url to next.url },
            onMovieViewQualified = {},
            onToggleFavorite = {},
        )
    }

    /** Moves the device's clock and Compose's clock on together, in 100 ms steps. */
    private fun advance(maxMs: Long, until: () -> Boolean = { false }) {
        var elapsed = 0L
        while (elapsed < maxMs && !until()) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            elapsed += 100
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun stubEpisodePlaysItsPngWrappedSegmentsAndReportsProgress() {
        play(hls("m02-2-1"))
        advance(40_000) { progress.any { it > 0 } }
        assertTrue("progress reports: $progress", progress.any { it > 0 })
    }

    @Test
    fun pngWrappedSegmentReadsAsTheSegmentItHides() {
        fun read(path: String, wrap: Boolean): ByteArray {
            val http = DefaultHttpDataSource.Factory().createDataSource()
            val source = if (wrap) PngSegmentDataSource(http) else http
            source.open(DataSpec(Uri.parse("${server.baseUrl}/hls/m02-2-1/$path")))
            return try { DataSourceUtil.readToEnd(source) } finally { source.close() }
        }
        val wrapped = read("seg-0.png", wrap = false)
        assertTrue(PngWrappedSegment.startsWithPngMagic(wrapped, wrapped.size))
        assertArrayEquals(read("seg-0.ts", wrap = false), read("seg-0.png", wrap = true))
    }

    @Test
    fun failingSourceWaitsForTheViewerWhoChangesServer() {
        val broken = hls("m02-1-99")
        val next = hls("m02-2-1", fallback = true)
        play(broken, next)
        advance(30_000) { shows("Đổi nguồn") }
        compose.onNodeWithText("Đổi nguồn").performClick()
        compose.waitForIdle()
        assertEquals(listOf(broken.url to next.url), serverChanges)
    }

    @Test
    fun embedSourceLoadsItsUrlAndChangeServerMovesToTheNextSource() {
        val embed = PlaybackSource("Embed", "https://embed.example/video/1", kind = PlaybackSourceKind.EMBED)
        val next = PlaybackSource("Embed 2", "https://embed.example/video/2", kind = PlaybackSourceKind.EMBED, isFallback = true)
        play(embed, next)
        advance(300)
        assertEquals("https://embed.example/video/1?autoplay=1", shadowOf(webView()).lastLoadedUrl)
        advance(35_000) { shows("Đổi server") }
        compose.onNodeWithText("Đổi server").performClick()
        advance(300)
        assertEquals(listOf(embed.url to next.url), serverChanges)
        assertEquals("https://embed.example/video/2?autoplay=1", shadowOf(webView()).lastLoadedUrl)
    }

    private fun webView(): WebView {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return checkNotNull(find(compose.activity.window.decorView)) { "no WebView on screen" }
    }
}
