package me.solnero.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.experimental.LazyApplication

// The start job: the application and MainActivity against the stub server.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @Test
    fun showsTheLaunchLoaderThenHomeFromTheStub() {
        val host = AppHost()
        host.launch()
        host.idle(300)
        assertTrue(host.texts().any { it.startsWith("Xem Phim Miễn Phí") })
        host.idle(3_000)
        val texts = host.texts()
        assertEquals(Route.Home, host.route())
        assertTrue(texts.contains("Bão Cát Phương Nam"))
        assertTrue(texts.none { it.startsWith("Xem Phim Miễn Phí") })
        host.stub.stop()
    }
}
