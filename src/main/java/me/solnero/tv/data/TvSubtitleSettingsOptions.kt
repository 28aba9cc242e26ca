/*
 * Holds the inclusive bounds that TvSubtitleSettingsJson clamps to, and the preset lists pairing a
 * display label with the CSS-style value that is actually stored.
 */
package me.solnero.tv.data

object TvSubtitleSettingsOptions {
    const val DEFAULT_FONT_FAMILY = "system-ui, -apple-system, sans-serif"
    const val MIN_LINE_HEIGHT = 0.5f
    const val MAX_LINE_HEIGHT = 1.5f
    /**
     * Stepping from 0.5 to 1.5 takes 50 steps.
     */
    const val LINE_HEIGHT_STEP = 0.02f
    const val MIN_FONT_SIZE = 16
    const val MAX_FONT_SIZE = 34
    const val MIN_PADDING = 0
    const val MAX_PADDING = 12
    const val MIN_BOTTOM = 12
    const val MAX_BOTTOM = 88

    /**
     * The value, not the label, is saved. The default primary and secondary colors match entries
     * here, just as the default font and background match the first entries of their lists, so the
     * defaults show as presets.
     */
    val textColors: List<TvSubtitleOption> = listOf(
        TvSubtitleOption("Trắng", "rgb(255, 255, 255)"),
        TvSubtitleOption("Đen", "rgb(0, 0, 0)"),
        TvSubtitleOption("Vàng", "rgb(255, 232, 107)"),
        TvSubtitleOption("Xanh lá", "rgb(74, 222, 128)"),
        TvSubtitleOption("Xanh dương", "rgb(34, 211, 238)"),
    )

    val fonts: List<TvSubtitleOption> = listOf(
        TvSubtitleOption("Mặc định", DEFAULT_FONT_FAMILY),
        TvSubtitleOption("Roboto / Inter", "'Inter', 'Roboto', sans-serif"),
        TvSubtitleOption("Arial", "Arial, sans-serif"),
        TvSubtitleOption("Times New Roman", "'Times New Roman', Times, serif"),
        TvSubtitleOption("Courier New", "'Courier New', Courier, monospace"),
    )

    val backgrounds: List<TvSubtitleOption> = listOf(
        TvSubtitleOption("Transparent", "transparent"),
        TvSubtitleOption("Đen mờ (Blur)", "rgba(0, 0, 0, 0.55)"),
        TvSubtitleOption("Xám mờ (Blur)", "rgba(30, 41, 59, 0.55)"),
        TvSubtitleOption("Xanh mờ (Blur)", "rgba(15, 23, 42, 0.6)"),
        TvSubtitleOption("Đen đậm", "rgb(0, 0, 0)"),
    )
}
