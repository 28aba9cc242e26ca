/*
 * Holds the app's current domain configuration as a StateFlow, starting from a bundled config and
 * replacing it with a cached or freshly fetched one. initialize must run first: it loads the
 * cached config from SharedPreferences, chooses between it and the bundled one, then schedules a
 * background refresh. Refreshes run on one daemon thread, gated by DomainRefreshGate. They try
 * each bootstrap URL over HTTP, then Firebase Remote Config, and check fetched content against
 * clientConfigTrust. A changed result is published to state and written back to the cache, so the
 * next start begins from it.
 */
package me.solnero.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object DomainConfigRepository {
    private const val PreferencesName = "runtime_domain_config"
    private const val CachedConfigKey = "last_known_good_verified"
    private const val LegacyCachedConfigKey = "last_known_good"

    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
    private val configAdapter = moshi.adapter(RuntimeDomainConfig::class.java)
    /**
     * Parsed when the object is first touched; if parsing fails, error throws and the object
     * cannot be initialized at all.
     */
    private val bundledConfig = parseDomainConfig(
        "{\"schemaVersion\":1,\"configVersion\":1796742575166,\"supportEmail\":\"support@mail.example\",\"webBaseUrl\":\"https://primary.example\",\"apiBaseUrl\":\"https://api.primary.example\",\"uploadBaseUrl\":\"https://upload.primary.example\",\"mediaBaseUrl\":\"https://api.primary.example\",\"cdnBaseUrl\":\"https://cdn.primary.example\",\"hlsGatewayBaseUrl\":\"https://cdn.primary.example\",\"bootstrapUrls\":[\"https://api.primary.example/client-config\",\"https://primary.example/api/client-config\",\"https://config-worker.example/client-config\",\"https://api.alt1.example/client-config\",\"https://api.alt2.example/client-config\",\"https://api.alt4.example/client-config\",\"https://api.alt5.example/client-config\",\"https://api.alt6.example/client-config\"],\"legacyWebOrigins\":[\"https://www.primary.example\",\"https://alt1.example\",\"https://www.alt1.example\",\"https://alt2.example\",\"https://www.alt2.example\",\"https://alt3.example\",\"https://www.alt3.example\",\"https://alt4.example\",\"https://www.alt4.example\",\"https://alt5.example\",\"https://www.alt5.example\",\"https://alt6.example\",\"https://www.alt6.example\",\"https://alt7.example\",\"https://www.alt7.example\"],\"legacyApiOrigins\":[\"https://api.alt1.example\",\"https://api.alt2.example\",\"https://api.alt3.example\",\"https://api.alt4.example\",\"https://api.alt5.example\",\"https://api.alt6.example\",\"https://api.alt7.example\"],\"legacyMediaOrigins\":[\"https://cdn.alt1.example\",\"https://upload.alt1.example\",\"https://cdn.alt2.example\",\"https://upload.alt2.example\",\"https://cdn.alt3.example\",\"https://upload.alt3.example\",\"https://cdn.alt4.example\",\"https://upload.alt4.example\",\"https://cdn.alt5.example\",\"https://upload.alt5.example\",\"https://cdn.alt6.example\",\"https://upload.alt6.example\",\"https://cdn.alt7.example\",\"https://upload.alt7.example\"]}",
        enforceSize = false,
    ) ?: error("The bundled domain configuration is invalid.")
    /**
     * Handed to parseClientConfig for every fetched config, from HTTP or Firebase; the cached
     * config goes through parseDomainConfig and never through this.
     */
    private val clientConfigTrust = ClientConfigTrust.fromBuildConfig(
        "k1:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE83W7hUURDzZXrI/MCuzgByUlnwEHOJ2pW0lFZ8qJjjIEYVkE/iJ7UBi04VQiNhyDfEqrFHy8s4BlujIwj618BQ==,k2:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEaMx7JsE4ZwoLJuyNygT5Ge2Et8unS21kC5z12eFr9dORiIx36FwvOfR5xWK9O8EzcYcJpwM6xPxtxYpfB1TbsQ==",
        true,
    )
    /**
     * Seeded with the bundled config so current and the URL getters return usable values even
     * before initialize runs.
     */
    private val configState = MutableStateFlow(bundledConfig)
    /**
     * One daemon thread runs refreshes one at a time and does not keep the process alive.
     */
    private val refreshExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tv-domain-config").apply { isDaemon = true }
    }
    /**
     * Connect and read each time out after 4 s and a whole call after 6 s; redirects that switch
     * between HTTP and HTTPS are not followed.
     */
    private val bootstrapClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()
    private val refreshGate = DomainRefreshGate()

    /**
     * Volatile so the unlocked checks in initialize and scheduleRefresh see the write made under
     * the lock.
     */
    @Volatile
    private var initialized = false
    /**
     * Assigned only inside initialize; scheduleRefresh checks initialized first, so it never reads
     * this earlier.
     */
    private lateinit var preferences: SharedPreferences

    val state: StateFlow<RuntimeDomainConfig> = configState.asStateFlow()
    val current: RuntimeDomainConfig
        get() = configState.value
    val apiBaseUrl: String
        get() = current.apiBaseUrl
    val webBaseUrl: String
        get() = current.webBaseUrl
    val uploadBaseUrl: String
        get() = current.uploadBaseUrl
    val mediaBaseUrl: String
        get() = current.mediaBaseUrl
    val supportEmail: String
        get() = current.supportEmail.ifBlank { bundledConfig.supportEmail }

    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            preferences = context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
            val cached = preferences.getString(CachedConfigKey, null)
                ?.let { parseDomainConfig(it, enforceSize = false) }
                ?.adaptForDevelopmentHost()
            // selectRuntimeConfig gets null here when nothing was stored, the stored text failed
            // to parse, or adaptForDevelopmentHost dropped it.
            configState.value = selectRuntimeConfig(bundledConfig, cached)
            initialized = true
        }
        // Any exception from the Firebase setup is swallowed so the refresh below is still
        // scheduled.
        runCatching {
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build(),
            )
        }
        refreshAsync()
    }

    /**
     * Called on host, so it calls the String extension of the same name instead of recursing into
     * this member.
     */
    fun isFirstPartyHost(host: String): Boolean = host.isFirstPartyHost(current)

    fun resolveMediaUrl(value: String): String? =
        resolveFirstPartyMediaUrl(value, current)

    fun refreshAsync() {
        scheduleRefresh(300_000L)
    }

    /**
     * Both entry points share one gate and its last-attempt time: after a normal refresh at t = 0
     * s, a failure-triggered one is allowed from t = 30 s, another normal one only from t = 300 s.
     */
    fun refreshAfterConnectionFailure() {
        scheduleRefresh(30_000L)
    }

    private fun scheduleRefresh(minIntervalMs: Long) {
        if (!initialized || !refreshGate.begin(SystemClock.elapsedRealtime(), minIntervalMs)) return
        refreshExecutor.execute {
            try {
                val currentConfig = current
                // The Firebase Remote Config value is tried after the HTTP bootstrap URLs.
                val candidates = bootstrapCandidates(currentConfig, bundledConfig) +
                    listOfNotNull("firebase-remote-config:client_config_signed")
                // The fetch lambda routes the Firebase pseudo-source to fetchFirebaseConfig and
                // treats every other candidate as an HTTP URL.
                val discovered = discoverDomainConfig(candidates, currentConfig) { source ->
                    if (source == "firebase-remote-config:client_config_signed") fetchFirebaseConfig()
                    else fetchConfig(source)
                }
                // current is re-read under the lock so the comparison and the cache write match
                // the value actually published; an unchanged config causes no write.
                synchronized(this) {
                    val updated = selectRuntimeConfig(current, discovered)
                    if (updated != current) {
                        configState.value = updated
                        // The legacy entry is deleted on every saved change; only CachedConfigKey
                        // is ever read back.
                        preferences.edit()
                            .putString(CachedConfigKey, configAdapter.toJson(updated))
                            .remove(LegacyCachedConfigKey)
                            .apply()
                    }
                }
            } finally {
                // Releasing the gate in finally keeps one failed refresh from blocking every later
                // one.
                refreshGate.end()
            }
        }
    }

    /**
     * Any exception, non-2xx status, missing body, oversized body or rejected content yields null.
     */
    internal fun fetchConfig(url: String): RuntimeDomainConfig? = runCatching {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Client-Platform", "android-tv")
            .build()
        bootstrapClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val body = response.body ?: return@use null
            // A declared length above 65,536 bytes is rejected up front; an unknown length (-1)
            // passes and is bounded by the loop below.
            if (body.contentLength() > MaxConfigLength) return@use null
            val bytes = body.byteStream().use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Stops before the buffer would pass 65,536 bytes: with 63,488 buffered, a
                    // 4,096-byte read makes 67,584, the inner use returns null, and the elvis
                    // turns that into null for the whole response.
                    if (buffer.size() + read > MaxConfigLength) return@use null
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            } ?: return@use null
            parseClientConfig(
                content = String(bytes, Charsets.UTF_8),
                enforceSize = false,
                trust = clientConfigTrust,
            )?.adaptForDevelopmentHost()
        }
    }.getOrNull()

    /**
     * If fetchAndActivate fails or takes over 10 s, that error is dropped and the value activated
     * earlier is read; a blank value or one over 65,536 characters gives null.
     */
    internal fun fetchFirebaseConfig(): RuntimeDomainConfig? = runCatching {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        runCatching { Tasks.await(remoteConfig.fetchAndActivate(), 10L, TimeUnit.SECONDS) }
        remoteConfig.getString("client_config_signed")
            .takeIf { it.isNotBlank() && it.length <= MaxConfigLength }
            ?.let { parseClientConfig(it, enforceSize = false, trust = clientConfigTrust) }
    }.getOrNull()

    /**
     * Applied to both cached and fetched configs with fixed fallback bases; a null result drops
     * the config just as a parse failure would.
     */
    private fun RuntimeDomainConfig.adaptForDevelopmentHost(): RuntimeDomainConfig? =
        rebaseLoopbackRuntimeConfig(
            config = this,
            fallbackApiBaseUrl = "https://api.primary.example",
            fallbackWebBaseUrl = "https://primary.example",
            enforceSize = false,
        )
}
