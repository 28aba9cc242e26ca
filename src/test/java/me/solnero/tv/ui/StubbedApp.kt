package me.solnero.tv.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.TvNetworkRuntime
import stubs.server.StubServer

/**
 * One stub server for the test process, with the app's runtime domain config pointed at it the way
 * the app itself is: a cached last-known-good config in the runtime_domain_config preferences.
 * DomainConfigRepository starts once per process, so every test that needs the network shares it.
 */
object StubbedApp {
    val server: StubServer by lazy {
        StubServer.start().also { stub ->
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
    }
}
