/*
 * Runs once per process at startup, preparing domain configuration, then the network runtime, then
 * enabling Firebase Analytics collection, then release monitoring, all with the application
 * context.
 */
package me.solnero.tv

import android.app.Application

import com.google.firebase.analytics.FirebaseAnalytics

import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.TvNetworkRuntime

class SolneRoTvApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        DomainConfigRepository.initialize(this)
        TvNetworkRuntime.initialize(this)
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        TvReleaseMonitoring.initialize(this)
    }
}
