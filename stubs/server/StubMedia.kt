/*
 * Stub server, media part (stands in for the site's HLS gateway, CDN and download host):
 * - protected playlists /proxy_m3u8?t=v1.<10-digit expiry>.<token> (403 once expired or forged),
 *   issued by `playback-url` and `kk-relay`; plain playlists /hls/<episode id>/index.m3u8;
 * - MPEG-TS segments made here (ADTS AAC audio: 44.1 kHz stereo silent frames with PTS), 5 s each,
 *   12 per episode; server 2's segments (/hls/<id>/seg-<n>.png) are PNG-wrapped: a complete small
 *   PNG image (signature .. IEND) followed directly by the segment's bytes;
 * - `vsmov-source` for the VSMOV embeds (their master stays on the VSMOV host, which is not here);
 * - subtitles (WebVTT, SRT, ASS) at /subs/<episode id>/<language>.<format>, poster and backdrop
 *   placeholders at /img/<slug>/poster.png|thumb.png, and the update APK at /downloads/ (built
 *   once with Debian's aapt from a manifest: package me.solnero.tv, the seed's latestCode).
 */
package stubs.server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class StubMedia(private val catalog: StubCatalog) {
    private val versionCode = catalog.appVersion["latestCode"]
    val apkPath = "/downloads/solnero-tv-$versionCode.apk"
    private val apk: ByteArray? by lazy { buildApk() }

    fun playbackUrl(episodeId: String, base: String): StubResponse {
        val episode = catalog.episode(episodeId) ?: return notFound()
        val url = episode.streamUrl(base) ?: return notFound()
        return StubResponse.json(200, mapOf("episodeId" to episode.id, "linkM3u8" to url))
    }

    /** Relays an episode onto a fresh protected playlist; 409 for an episode without an HLS stream. */
    fun kkRelay(episodeId: String, base: String): StubResponse {
        val episode = catalog.episode(episodeId) ?: return notFound()
        if (episode.vsmov) return StubResponse.json(409, mapOf("message" to "no stream to relay"))
        return StubResponse.json(200, mapOf("episodeId" to episode.id, "linkM3u8" to "$base/proxy_m3u8?t=${protectedToken(episode.id)}"))
    }

    fun vsmovSource(episodeId: String): StubResponse {
        val episode = catalog.episode(episodeId)?.takeIf { it.vsmov } ?: return notFound()
        return StubResponse.json(200, mapOf(
            "episodeId" to episode.id,
            "master" to "https://embed.streamvsmov.com/video/${episode.vsmovId()}/master.m3u8",
            "signed" to false,
            "expiresAt" to null,
            "subtitles" to emptyList<Obj>(),
        ))
    }

    fun serve(r: StubRequest): StubResponse? {
        r.on("GET", "proxy_m3u8")?.let {
            val episodeId = r.rawQuery.takeIf { it.startsWith("t=") && '&' !in it }?.let { checkToken(it.removePrefix("t=")) }
                ?: return StubResponse.json(403, mapOf("message" to "token expired or invalid"))
            return playlist(episodeId, "ts")
        }
        r.on("GET", "hls/*/index.m3u8")?.let { (id) -> return playlist(id, "png") }
        r.on("GET", "hls/*/*")?.let { (id, name) ->
            catalog.episode(id) ?: return notFound()
            val index = Regex("seg-(\\d+)\\.(ts|png)").matchEntire(name)?.groupValues
                ?.takeIf { it[1].toInt() < SEGMENTS } ?: return notFound()
            val segment = tsSegment(index[1].toInt())
            return if (index[2] == "png") StubResponse(200, "image/png", png(4, 4, colorOf(id)) + segment)
            else StubResponse(200, "video/mp2t", segment)
        }
        r.on("GET", "subs/*/*")?.let { (id, name) ->
            val episode = catalog.episode(id)?.takeIf { it.subtitles(r.base) != null } ?: return notFound()
            return subtitle(episode, name) ?: notFound()
        }
        r.on("GET", "img/*/*")?.let { (slug, name) ->
            catalog.movie(slug) ?: return notFound()
            return when (name) {
                "poster.png" -> StubResponse(200, "image/png", png(60, 90, colorOf(slug)))
                "thumb.png" -> StubResponse(200, "image/png", png(96, 54, colorOf(slug)))
                else -> notFound()
            }
        }
        if (r.method == "GET" && "/${r.path}" == apkPath) {
            return apk?.let { StubResponse(200, "application/vnd.android.package-archive", it) }
                ?: StubResponse.json(503, mapOf("message" to "aapt could not build the update APK"))
        }
        return null
    }

    private fun playlist(episodeId: String, extension: String): StubResponse {
        catalog.episode(episodeId)?.takeIf { !it.vsmov } ?: return notFound()
        val text = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n")
            append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            repeat(SEGMENTS) { append("#EXTINF:$SEGMENT_SECONDS.0,\n/hls/$episodeId/seg-$it.$extension\n") }
            append("#EXT-X-ENDLIST\n")
        }
        return StubResponse.text(200, "application/vnd.apple.mpegurl", text)
    }

    private fun subtitle(episode: StubEpisode, name: String): StubResponse? {
        val language = name.substringBefore('.')
        val cues = (0 until SEGMENTS).map { it * SEGMENT_SECONDS + 1 to when (language) {
            "vi" -> "Tập ${episode.number} · câu thoại ${it + 1}"
            "en" -> "Episode ${episode.number} · line ${it + 1}"
            else -> "第${episode.number}集 · 第${it + 1}句"
        } }
        val text = when (name) {
            "vi.vtt" -> "WEBVTT\n\n" + cues.joinToString("") { (start, line) -> "${time(start, '.')} --> ${time(start + 3, '.')}\n$line\n\n" }
            "en.srt" -> cues.withIndex().joinToString("") { (index, cue) ->
                "${index + 1}\n${time(cue.first, ',')} --> ${time(cue.first + 3, ',')}\n${cue.second}\n\n"
            }
            "zh.ass" -> "[Script Info]\nScriptType: v4.00+\n\n[Events]\n" +
                "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
                cues.joinToString("") { (start, line) -> "Dialogue: 0,${assTime(start)},${assTime(start + 3)},Default,,0,0,0,,$line\n" }
            else -> return null
        }
        return StubResponse.text(200, if (name.endsWith(".vtt")) "text/vtt; charset=utf-8" else "text/plain; charset=utf-8", text)
    }

    private fun assTime(seconds: Int) = "%d:%02d:%02d.00".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

    private fun time(seconds: Int, separator: Char) =
        "%02d:%02d:%02d%c000".format(seconds / 3600, seconds / 60 % 60, seconds % 60, separator)

    private fun buildApk(): ByteArray? = runCatching {
        val dir = Files.createTempDirectory("stub-apk").toFile().apply { deleteOnExit() }
        val manifest = dir.resolve("AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="me.solnero.tv" """ +
                """android:versionCode="$versionCode" android:versionName="${catalog.appVersion["latestVersion"]}">""" +
                """<uses-sdk android:minSdkVersion="23"/><application android:label="SolneRo TV"/></manifest>""",
        )
        val output = dir.resolve("update.apk")
        val process = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", output.path)
            .redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0 && output.isFile)
        output.readBytes().also { dir.deleteRecursively() }
    }.getOrNull()

    private fun notFound() = StubResponse.json(404, mapOf("message" to "Không tìm thấy."))

    companion object {
        const val SEGMENT_SECONDS = 5
        const val SEGMENTS = 12
        private const val TOKEN_LIFETIME_SECONDS = 30 * 60L
        private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
        private val base64 = Base64.getUrlEncoder().withoutPadding()

        /** "v1.<expiry>.<base64url episode id><43-character base64url HMAC>", the form ProtectedHlsToken.kt reads. */
        fun protectedToken(episodeId: String, lifetimeSeconds: Long = TOKEN_LIFETIME_SECONDS): String {
            val expiry = System.currentTimeMillis() / 1000 + lifetimeSeconds
            return "v1.$expiry.${base64.encodeToString(episodeId.toByteArray())}${mac("$episodeId.$expiry")}"
        }

        /** The episode id of a valid token that has not expired, else null. */
        fun checkToken(token: String): String? {
            val (expiry, body) = Regex("v1\\.(\\d{10})\\.([A-Za-z0-9_-]{44,})").matchEntire(token)?.destructured ?: return null
            val episodeId = runCatching { String(Base64.getUrlDecoder().decode(body.dropLast(43))) }.getOrNull() ?: return null
            val valid = body.takeLast(43) == mac("$episodeId.$expiry") && expiry.toLong() > System.currentTimeMillis() / 1000
            return episodeId.takeIf { valid }
        }

        private fun mac(text: String): String =
            base64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray()))

        fun colorOf(key: String): Int = 0x303030 or (key.hashCode() and 0x7F7F7F)

        /** A plain one-colour RGB PNG. */
        fun png(width: Int, height: Int, rgb: Int): ByteArray {
            val rows = ByteArrayOutputStream()
            DeflaterOutputStream(rows, Deflater(9)).use { zip ->
                repeat(height) {
                    zip.write(0)
                    repeat(width) { zip.write(rgb shr 16); zip.write(rgb shr 8); zip.write(rgb) }
                }
            }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                val typed = type.toByteArray() + data
                out.write(ByteBuffer.allocate(4).putInt(data.size).array())
                out.write(typed)
                out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", rows.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        // One AAC-LC frame of silence (stereo) and its 7-byte ADTS header (44.1 kHz, no CRC).
        private val silentFrame = byteArrayOf(0x21, 0x00, 0x49, 0x90.toByte(), 0x02, 0x19, 0x00, 0x23, 0x80.toByte())
        private val adtsFrame: ByteArray = (silentFrame.size + 7).let { length ->
            byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x80 or (length shr 11)).toByte(),
                (length shr 3).toByte(), ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + silentFrame
        }
        private const val AUDIO_PID = 0x101
        private const val PMT_PID = 0x100

        /** Segment n of every episode: PAT, PMT, then PES packets of 8 ADTS frames each, timed from 0. */
        fun tsSegment(index: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val counters = IntArray(0x2000)
            fun packets(pid: Int, payload: ByteArray) {
                var offset = 0
                while (offset < payload.size) {
                    val size = minOf(184, payload.size - offset)
                    val packet = ByteArray(188) { 0xFF.toByte() }
                    packet[0] = 0x47
                    packet[1] = ((if (offset == 0) 0x40 else 0) or (pid shr 8)).toByte()
                    packet[2] = pid.toByte()
                    packet[3] = ((if (size < 184) 0x30 else 0x10) or (counters[pid]++ and 15)).toByte()
                    if (size < 184) {
                        packet[4] = (183 - size).toByte()
                        if (size < 183) packet[5] = 0
                    }
                    payload.copyInto(packet, 188 - size, offset, offset + size)
                    out.write(packet)
                    offset += size
                }
            }
            fun section(body: ByteArray): ByteArray {
                val crc = crc32Mpeg(body)
                return byteArrayOf(0) + body + ByteBuffer.allocate(4).putInt(crc).array()
            }
            packets(0, section(byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00,
                0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())))
            packets(PMT_PID, section(byteArrayOf(0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0x00, 0x00,
                (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00,
                0x0F, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0x00)))
            val firstFrame = frameAt(index)
            (firstFrame until frameAt(index + 1)).chunked(8).forEach { frames ->
                val pts = frames.first() * 1024L * 90_000L / 44_100L + 90_000L
                val audio = ByteArray(frames.size * adtsFrame.size).also { data ->
                    frames.indices.forEach { adtsFrame.copyInto(data, it * adtsFrame.size) }
                }
                val header = byteArrayOf(0, 0, 1, 0xC0.toByte(), ((audio.size + 8) shr 8).toByte(), (audio.size + 8).toByte(),
                    0x80.toByte(), 0x80.toByte(), 5,
                    (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(),
                    (((pts shr 14) and 0xFE) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte())
                packets(AUDIO_PID, header + audio)
            }
            return out.toByteArray()
        }

        private fun frameAt(segment: Int): Int = (segment.toLong() * SEGMENT_SECONDS * 44_100L / 1024L).toInt()

        private fun crc32Mpeg(data: ByteArray): Int {
            var crc = -1
            for (byte in data) {
                crc = crc xor ((byte.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return crc
        }
    }
}
