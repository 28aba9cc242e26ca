package me.solnero.tv.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.TvNetworkRuntime
import org.junit.Before
import org.junit.Rule
import stubs.server.StubServer

/**
 * One stub server for the test process, with the app's runtime domain config pointed at it the way
 * the app itself is: a cached last-known-good config in the runtime_domain_config preferences.
 * DomainConfigRepository starts once per process, so every test that needs the network shares it.
 */
object StubbedApp {
    private var running: StubServer? = null
    val server: StubServer
        get() = running ?: StubServer.start().also { stub ->
            running = stub
            val context = ApplicationProvider.getApplicationContext<Context>()
            val local = stub.baseUrl
            context.getSharedPreferences("runtime_domain_config", Context.MODE_PRIVATE).edit().putString(
                "last_known_good_verified",
                """{"schemaVersion":1,"configVersion":9000000000000,"webBaseUrl":"$local","apiBaseUrl":"$local",""" +
                    """"uploadBaseUrl":"$local","mediaBaseUrl":"$local"}""",
            ).commit()
            DomainConfigRepository.initialize(context)
            TvNetworkRuntime.initialize(context)
        }

    /** Runs [block] while the site is down: the server stops, then starts again on its port (from its seed). */
    fun <T> offline(block: () -> T): T {
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        try {
            return block()
        } finally {
            running = StubServer.start(port)
        }
    }
}

/** What the screen tests share: the compose rule, the stub server, and a wait for a text to show. */
abstract class StubbedScreen {
    @get:Rule(order = 0) val register = RegisterComposeActivity()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Before fun stub() { StubbedApp.server }

    fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
