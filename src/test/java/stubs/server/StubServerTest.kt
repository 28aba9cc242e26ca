package stubs.server

import android.app.Application
import kotlinx.coroutines.runBlocking
import me.solnero.tv.data.MovieListPagination
import me.solnero.tv.data.SolneRoApi
import me.solnero.tv.data.TvConnectRequest
import me.solnero.tv.data.solneRoRetrofit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

// The stub server through the app's own Retrofit API: a filtered, sorted, paged list and the TV pairing flow.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StubServerTest {
    @Test
    fun filtersPagesAndPairsTv() = runBlocking {
        val stub = StubServer.start()
        try {
            val api = solneRoRetrofit(stub.baseUrl).create(SolneRoApi::class.java)
            val page = api.filteredMovies(
                mapOf("category" to "hanh-dong", "sortField" to "year", "sortType" to "desc", "limit" to "2", "page" to "2"),
            ).data
            assertEquals(MovieListPagination(totalItems = 4, totalItemsPerPage = 2, currentPage = 2, totalPages = 2), page?.pagination)
            assertEquals(listOf(2021, 2020), page?.items?.map { it.year })

            val code = stub.issuePairingCode("u2")
            val session = api.connectTv(TvConnectRequest(code, deviceId = "tv-1", deviceName = "Android TV"))
            assertEquals("u2", api.me("Bearer ${session.accessToken}").user.id)
            val reused = runCatching { api.connectTv(TvConnectRequest(code, deviceId = "tv-2", deviceName = "Android TV")) }
            assertEquals(401, (reused.exceptionOrNull() as HttpException).code())
            stub.revokeToken(session.accessToken)
            val revoked = runCatching { api.me("Bearer ${session.accessToken}") }
            assertEquals(401, (revoked.exceptionOrNull() as HttpException).code())
        } finally {
            stub.stop()
        }
    }
}
