/*
 * Runs the app's network stack against a loopback HTTP server on this machine. A verified config
 * is written into shared preferences pointing the API and website bases at that server. Then the
 * process-wide DomainConfigRepository and TvNetworkRuntime start from it, and real Retrofit-style
 * client calls are checked to land on the server. The preference must be committed before
 * initialization, since both objects start only once per process.
 */
package me.solnero.tv.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs in a JVM of its own (see the pom): DomainConfigRepository and TvNetworkRuntime start once
 * per process, as in the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DomainConfigJobTest {
    @Test
    fun cachedLoopbackConfigSendsApiAndWebsiteRequestsToThisMachine() {
        val requests = CopyOnWriteArrayList<String>()
        // Port 0 lets the OS pick a free port on the loopback interface.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            // Only /tv-app-version gets update JSON; every other path gets a one-movie list.
            val body = if (exchange.requestURI.path == "/tv-app-version") {
                """{"latestVersion":"9.9","latestCode":99,"apkUrl":"/tv.apk"}"""
            } else {
                """{"status":"ok","data":{"items":[{"slug":"a-movie"}]}}"""
            }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val local = "http://127.0.0.1:${server.address.port}"
            val context = ApplicationProvider.getApplicationContext<Context>()
            // The upload and media bases point at a remote host. Yet mediaBaseUrl is later
            // asserted to be the local server, so a loopback config has those bases moved onto its
            // local base.
            context.getSharedPreferences("runtime_domain_config", Context.MODE_PRIVATE).edit().putString(
                "last_known_good_verified",
                """{"schemaVersion":1,"configVersion":9000000000000,"webBaseUrl":"$local","apiBaseUrl":"$local",""" +
                    """"uploadBaseUrl":"https://api.primary.example","mediaBaseUrl":"https://api.primary.example"}""",
            ).commit()
            // These read the cached config as they start, so they follow the commit above.
            DomainConfigRepository.initialize(context)
            TvNetworkRuntime.initialize(context)

            val version = runBlocking { SolneRoApi.create().tvAppVersion() }
            val movies = runBlocking { SolneRoWebsiteApi.create().azMovies(mapOf("startsWith" to "A")) }

            assertEquals(99, version.latestCode)
            assertEquals("a-movie", movies.data?.items?.single()?.slug)
            // Both clients hit the same server, and the recorded URIs show each request's path and
            // query as sent.
            assertEquals(listOf("/tv-app-version", "/api/phim/az?startsWith=A"), requests)
            assertEquals(local, DomainConfigRepository.mediaBaseUrl)
            // The relative apkUrl "/tv.apk" resolves against the active local base.
            assertEquals("$local/tv.apk", TvAppUpdateManager(context).resolveUpdateUrl(version.apkUrl))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
