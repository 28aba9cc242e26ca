/*
 * Converts subtitle settings to and from JSON through a Moshi adapter typed as Any, so output is
 * built from plain maps and input is read back as maps instead of being bound to the data classes.
 * encode and the store's save both pass through sanitize, so only values within the option bounds
 * are written. decode accepts any shape and falls back per field to defaultTvSubtitleSettings,
 * clamping numbers to the same bounds. Primary and secondary styles share the same private
 * helpers, so both lines follow identical rules.
 */
package me.solnero.tv.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlin.math.roundToInt

object TvSubtitleSettingsJson {
    /**
     * Length caps apply after trimming; longer strings are cut short, not rejected.
     */
    private const val MAX_COLOR_LENGTH = 80
    private const val MAX_FONT_LENGTH = 160
    private const val MAX_BACKGROUND_LENGTH = 80

    /**
     * Decoding yields maps, lists, strings, Doubles and Booleans, which is why the numeric readers
     * below accept either a Number or a numeric String.
     */
    private val anyAdapter: JsonAdapter<Any> = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
        .adapter(Any::class.java)

    fun encode(settings: TvSubtitleSettings): String {
        // Sanitizes again even when the caller already has, so encode never writes out-of-range
        // values; linkedMapOf keeps the key order stable in the JSON.
        val sanitized = sanitize(settings)
        return anyAdapter.toJson(
            linkedMapOf(
                "mode" to sanitized.mode.value,
                "primary" to sanitized.primary.toMap(),
                "secondary" to sanitized.secondary.toMap(),
                "backgroundColor" to sanitized.backgroundColor,
                "lineHeight" to sanitized.lineHeight,
                "padding" to sanitized.padding,
                "bottom" to sanitized.bottom,
            )
        )
    }

    fun decode(json: String?): TvSubtitleSettings? {
        // Null, blank or unparsable input, or a literal JSON null, returns null instead of
        // throwing, and the store then falls back to defaults.
        val parsed = json?.takeIf(String::isNotBlank)
            ?.let { runCatching { anyAdapter.fromJson(it) }.getOrNull() }
            ?: return null
        // A top-level array or scalar also returns null; a missing or malformed field inside an
        // object only resets that one field.
        val data = parsed.asStringMap() ?: return null
        val defaults = defaultTvSubtitleSettings

        return TvSubtitleSettings(
            mode = TvSubtitleMode.fromValue(data["mode"].asString()),
            primary = data["primary"].readTextStyle(defaults.primary),
            secondary = data["secondary"].readTextStyle(defaults.secondary),
            backgroundColor = data["backgroundColor"].asCleanString(
                fallback = defaults.backgroundColor,
                maxLength = MAX_BACKGROUND_LENGTH,
            ),
            lineHeight = data["lineHeight"].asFiniteFloat(defaults.lineHeight)
                .coerceIn(TvSubtitleSettingsOptions.MIN_LINE_HEIGHT, TvSubtitleSettingsOptions.MAX_LINE_HEIGHT),
            padding = data["padding"].asRoundedInt(defaults.padding)
                .coerceIn(TvSubtitleSettingsOptions.MIN_PADDING, TvSubtitleSettingsOptions.MAX_PADDING),
            bottom = data["bottom"].asRoundedInt(defaults.bottom)
                .coerceIn(TvSubtitleSettingsOptions.MIN_BOTTOM, TvSubtitleSettingsOptions.MAX_BOTTOM),
        )
    }

    /**
     * Mode is already typed and is kept unchanged; a NaN or infinite lineHeight takes the default
     * rather than being clamped.
     */
    fun sanitize(settings: TvSubtitleSettings): TvSubtitleSettings {
        val defaults = defaultTvSubtitleSettings
        return settings.copy(
            primary = settings.primary.sanitize(defaults.primary),
            secondary = settings.secondary.sanitize(defaults.secondary),
            backgroundColor = cleanOrFallback(
                value = settings.backgroundColor,
                fallback = defaults.backgroundColor,
                maxLength = MAX_BACKGROUND_LENGTH,
            ),
            lineHeight = settings.lineHeight
                .takeIf(Float::isFinite)
                ?.coerceIn(TvSubtitleSettingsOptions.MIN_LINE_HEIGHT, TvSubtitleSettingsOptions.MAX_LINE_HEIGHT)
                ?: defaults.lineHeight,
            padding = settings.padding.coerceIn(TvSubtitleSettingsOptions.MIN_PADDING, TvSubtitleSettingsOptions.MAX_PADDING),
            bottom = settings.bottom.coerceIn(TvSubtitleSettingsOptions.MIN_BOTTOM, TvSubtitleSettingsOptions.MAX_BOTTOM),
        )
    }

    /**
     * Keys must match the ones readTextStyle reads back.
     */
    private fun TvSubtitleTextStyle.toMap(): LinkedHashMap<String, Any> =
        linkedMapOf(
            "color" to color,
            "fontFamily" to fontFamily,
            "fontSize" to fontSize,
        )

    /**
     * A non-object value returns the whole fallback style; otherwise each field falls back on its
     * own.
     */
    private fun Any?.readTextStyle(fallback: TvSubtitleTextStyle): TvSubtitleTextStyle {
        val data = asStringMap() ?: return fallback
        return TvSubtitleTextStyle(
            color = data["color"].asCleanString(fallback.color, MAX_COLOR_LENGTH),
            fontFamily = data["fontFamily"].asCleanString(fallback.fontFamily, MAX_FONT_LENGTH),
            fontSize = data["fontSize"].asRoundedInt(fallback.fontSize)
                .coerceIn(TvSubtitleSettingsOptions.MIN_FONT_SIZE, TvSubtitleSettingsOptions.MAX_FONT_SIZE),
        )
    }

    private fun TvSubtitleTextStyle.sanitize(fallback: TvSubtitleTextStyle): TvSubtitleTextStyle =
        copy(
            color = cleanOrFallback(color, fallback.color, MAX_COLOR_LENGTH),
            fontFamily = cleanOrFallback(fontFamily, fallback.fontFamily, MAX_FONT_LENGTH),
            fontSize = fontSize.coerceIn(
                TvSubtitleSettingsOptions.MIN_FONT_SIZE,
                TvSubtitleSettingsOptions.MAX_FONT_SIZE,
            ),
        )

    /**
     * associate keeps the last value if two keys stringify the same.
     */
    private fun Any?.asStringMap(): Map<String, Any?>? =
        (this as? Map<*, *>)?.entries?.associate { (key, value) -> key.toString() to value }

    private fun Any?.asString(): String? =
        (this as? String)?.trim()

    /**
     * Non-string values, such as a numeric color, fall back to the default.
     */
    private fun Any?.asCleanString(fallback: String, maxLength: Int): String =
        asString()?.let { cleanOrFallback(it, fallback, maxLength) } ?: fallback

    /**
     * Strings such as "NaN" or "Infinity" parse but fail the finite check, so they fall back too.
     */
    private fun Any?.asFiniteFloat(fallback: Float): Float =
        when (this) {
            is Number -> toFloat()
            is String -> trim().toFloatOrNull()
            else -> null
        }?.takeIf(Float::isFinite) ?: fallback

    /**
     * A very large finite value rounds to Int.MAX_VALUE, which the caller's coerceIn then brings
     * back into range.
     */
    private fun Any?.asRoundedInt(fallback: Int): Int =
        asFiniteFloat(fallback.toFloat()).roundToInt()

    /**
     * Trims before truncating, so "  red  " becomes "red"; an all-space value becomes blank and
     * returns the fallback.
     */
    private fun cleanOrFallback(value: String, fallback: String, maxLength: Int): String =
        value.trim().take(maxLength).takeIf(String::isNotBlank) ?: fallback
}
