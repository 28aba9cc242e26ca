/*
 * Turns one ASS "Dialogue:" line into a timed cue, or null when the line is not dialogue, is
 * malformed, or yields blank text.
 */
package me.solnero.tv.ui

private object AssDialogueParser : Function1<String, SubtitleCue?> {
    override fun invoke(line: String): SubtitleCue? {
        if (!line.startsWith("Dialogue:", ignoreCase = true)) return null
        val payload = line.substringAfter(':')
        // Limit 10 keeps commas inside the tenth field, the text, intact.
        val parts = payload.split(',', limit = 10)
        if (parts.size < 10) return null
        val start = parseSubtitleTime(parts[1]) ?: return null
        val end = parseSubtitleTime(parts[2]) ?: return null
        val text = parts[9]
            .replace("\\N", "\n")
            .replace(Regex("""\{[^}]*}"""), "")
            .let(::cleanSubtitleText)
        return text.takeIf { it.isNotBlank() && end > start }?.let { SubtitleCue(start, end, it) }
    }
}
