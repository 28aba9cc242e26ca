package me.solnero.tv.ui

import android.text.Html
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import me.solnero.tv.data.DomainConfigRepository
import me.solnero.tv.data.RuntimeDomainConfig
import me.solnero.tv.data.SubtitleTrack
import me.solnero.tv.data.isFirstPartyHost
import me.solnero.tv.data.resolveFirstPartySubtitleUrls

private val cueTimingRegex = Regex("")
private val subtitleOverrideTagRegex = Regex("")
private const val SubtitleMaxBytes = 3 * 1024 * 1024

private suspend fun loadSubtitleFromUrl(
    track: SubtitleTrack,
    url: String,
    config: RuntimeDomainConfig = DomainConfigRepository.current,
): List<SubtitleCue> {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 12_000
        instanceFollowRedirects = true
        requestHeaders(url, config).forEach { (key, value) -> setRequestProperty(key, value) }
    }
    return try {
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("Subtitle request failed with HTTP $status")
        if (connection.contentLengthLong > SubtitleMaxBytes) throw SubtitleTooLargeException()
        val raw = connection.inputStream.buffered().use { input ->
            val output = ByteArrayOutputStream(connection.contentLengthLong.takeIf { it in 1..SubtitleMaxBytes }?.toInt() ?: DEFAULT_BUFFER_SIZE)
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > SubtitleMaxBytes) throw SubtitleTooLargeException()
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }.toString(Charsets.UTF_8)
        if (!track.format.equals("", true) && !track.format.equals("", true) && "[Events]" !in raw) parseTimedText(raw) else parseAss(raw)
    } finally {
        connection.disconnect()
    }
}

fun resolveSubtitleContentUrl(rawUrl: String, apiBaseUrl: String, uploadBaseUrl: String, mediaBaseUrl: String = apiBaseUrl): String = resolveSubtitleContentUrls(rawUrl, apiBaseUrl, uploadBaseUrl, mediaBaseUrl).firstOrNull() ?: rawUrl

fun resolveSubtitleContentUrls(rawUrl: String, apiBaseUrl: String, uploadBaseUrl: String, mediaBaseUrl: String = apiBaseUrl): List<String> = resolveFirstPartySubtitleUrls(
    rawUrl,
    me.solnero.tv.data.RuntimeDomainConfig(partnerBaseUrl = apiBaseUrl, contentBaseUrl = apiBaseUrl, uploadBaseUrl = uploadBaseUrl, mediaBaseUrl = mediaBaseUrl),
)

private fun parseTimedText(raw: String): List<SubtitleCue> {
    val normalized = raw.removePrefix("").replace("\r\n", "\n").replace('\r', '\n')
    return normalized.split(Regex("")).mapNotNull { block ->
        val lines = block.lines()
        val timingLine = lines.indexOfFirst { cueTimingRegex.containsMatchIn(it) }.takeIf { it >= 0 } ?: return@mapNotNull null
        val timing = cueTimingRegex.find(lines[timingLine]) ?: return@mapNotNull null
        val start = parseSubtitleTime(timing.groupValues[1]) ?: return@mapNotNull null
        val end = parseSubtitleTime(timing.groupValues[2]) ?: return@mapNotNull null
        val text = cleanSubtitleText(removeLeakedWebVttStyleBlock(lines.drop(timingLine + 1)).joinToString("\n"))
        if (text.isBlank() || end <= start) null else SubtitleCue(start, end, text)
    }.sortedBy { it.startMs }
}

fun removeLeakedWebVttStyleBlock(lines: List<String>): List<String> {
    val start =
        lines.indices.firstOrNull { index ->
            lines[index].trim().equals("STYLE", ignoreCase = true) &&
                lines.getOrNull(index + 1)?.trim()?.startsWith("", ignoreCase = true) == true
        } ?: return lines
    return lines.take(start)
}

private fun parseAss(raw: String): List<SubtitleCue> = raw.lineSequence().mapNotNull(::parseAssLine).sortedBy { it.startMs }.toList()

internal fun parseSubtitleTime(value: String): Long? {
    val parts = value.trim().replace(',', '.').split(*charArrayOf())
    if (parts.size !in 2..3) return null
    return runCatching {
        val hours = if (parts.size == 3) parts[0].toLong() else 0L
        val minutes = parts[parts.size - 2].toLong()
        val seconds = parts.last().split(*charArrayOf(), limit = 2)
        val millis = seconds.getOrNull(1)?.padEnd(3, '0')?.take(3)?.toLongOrNull() ?: 0L
        (((hours * 60 + minutes) * 60) + seconds[0].toLong()) * 1_000 + millis
    }.getOrNull()
}

fun stripSubtitleOverrideTags(value: String): String = subtitleOverrideTagRegex.replace(value, "")

internal fun cleanSubtitleText(value: String): String = Html.fromHtml(
    stripSubtitleOverrideTags(value).replace(Regex("", RegexOption.IGNORE_CASE), "\n"),
    Html.FROM_HTML_MODE_LEGACY,
).toString().trim()

private fun activeSubtitleText(cues: List<SubtitleCue>, positionMs: Long): String {
    if (cues.isEmpty()) return ""
    // Binary search for the first cue that starts after positionMs.
    var low = 0
    var high = cues.size
    while (low < high) {
        val mid = (low + high) ushr 1
        if (cues[mid].startMs <= positionMs) low = mid + 1 else high = mid
    }
    val end = low - 1
    if (end < 0) return ""
    val start = (low - 32).coerceAtLeast(0)
    return (start..end).asSequence()
        .map(cues::get)
        .filter { positionMs >= it.startMs && positionMs < it.endMs }
        .joinToString("\n") { it.subtitleLineText() }
}

private const val SubtitleUserAgent =
    "Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Safari/537.36"

private fun requestHeaders(url: String, config: RuntimeDomainConfig = DomainConfigRepository.current): Map<String, String> {
    val host = runCatching { URI(url).host.orEmpty().lowercase() }.getOrDefault("")
    return linkedMapOf("User-Agent" to SubtitleUserAgent).apply {
        if (host.isFirstPartyHost(config)) {
            val root = config.webBaseUrl.trimEnd(*charArrayOf())
            put("Referer", "$root/")
            put("Origin", root)
        } else if (host.contains("phimapi") || host.contains("") || host.contains("phim1280")) {
            put("Referer", "https://player.phimapi.com/")
        }
    }
}

internal fun playbackHttpResponseCode(error: PlaybackException): Int? {
    var cur: Throwable? = error
    while (cur != null) {
        if (cur is HttpDataSource.InvalidResponseCodeException) return cur.responseCode
        cur = cur.cause
    }
    return null
}
