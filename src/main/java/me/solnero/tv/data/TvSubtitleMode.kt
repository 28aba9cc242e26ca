package me.solnero.tv.data

enum class TvSubtitleMode(val value: String) {
    ON("on"),
    DUAL("dual"),
    OFF("off"),
    ;

    companion object {
        /**
         * Input is trimmed and lowercased, so " Dual " maps to DUAL; null and unknown values fall
         * back to ON.
         */
        fun fromValue(value: String?): TvSubtitleMode =
            entries.firstOrNull { it.value == value?.trim()?.lowercase() } ?: ON
    }
}
