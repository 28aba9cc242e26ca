/*
 * Persists subtitle settings in private SharedPreferences as a single JSON string and mirrors the
 * latest value in a StateFlow. The flow is seeded from storage when the store is built. save and
 * reset update preferences and then the flow, so observers only ever see sanitized values or the
 * defaults.
 */
package me.solnero.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TvSubtitleSettingsStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Must be declared after preferences, because its initializer reads storage.
     */
    private val mutableSettings = MutableStateFlow(readStoredSettings())

    val settings: StateFlow<TvSubtitleSettings> = mutableSettings.asStateFlow()

    val current: TvSubtitleSettings
        get() = mutableSettings.value

    fun save(settings: TvSubtitleSettings): TvSubtitleSettings {
        val sanitized = TvSubtitleSettingsJson.sanitize(settings)
        // apply writes asynchronously, so the flow updates before the disk write finishes.
        preferences.edit()
            .putString(SETTINGS_KEY, TvSubtitleSettingsJson.encode(sanitized))
            .apply()
        mutableSettings.value = sanitized
        return sanitized
    }

    fun reset(): TvSubtitleSettings {
        // With the key removed, the next store built falls back to the defaults through
        // readStoredSettings.
        preferences.edit().remove(SETTINGS_KEY).apply()
        mutableSettings.value = defaultTvSubtitleSettings
        return mutableSettings.value
    }

    private fun readStoredSettings(): TvSubtitleSettings =
        TvSubtitleSettingsJson.decode(preferences.getString(SETTINGS_KEY, null))
            ?: defaultTvSubtitleSettings

    companion object {
        const val PREFERENCES_NAME = "dao_phim_tv_subtitle_settings"
        const val SETTINGS_KEY = "subtitle_settings"
    }
}
