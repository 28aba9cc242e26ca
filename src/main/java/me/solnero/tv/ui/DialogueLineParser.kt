/*
 * Turns one Dialogue line of a subtitle script into a SubtitleCue, returning null for other lines,
 * unparsable times, blank text, or a cue whose end is not after its start.
 */
package me.solnero.tv.ui

internal object DialogueLineParser : (String) -> SubtitleCue? {
    override fun invoke(line: String): SubtitleCue? {
        if (!line.startsWith("Dialogue:", ignoreCase = true)) return null
        // The text field is the tenth one and may itself contain commas.
        val fields = line.substringAfter(':').split(',', limit = 10)
        if (fields.size < 10) return null
        val start = parseSubtitleTime(fields[1]) ?: return null
        val end = parseSubtitleTime(fields[2]) ?: return null
        val text = cleanSubtitleText(fields[9].replace("\\N", "\n").replace(Regex("""\{[^}]*}"""), ""))
        if (text.isBlank() || end <= start) return null
        return SubtitleCue(start, end, text)
    }
}
