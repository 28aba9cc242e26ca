/*
 * Wraps an upstream Media3 DataSource so that segments arriving wrapped in a PNG are served as
 * their unwrapped media bytes. open passes the request URI through
 * PngWrappedSegment.directSegmentUrl, opens upstream and reads up to four bytes to test for the
 * PNG signature. On a match, the whole segment is buffered and unwrapped once, and read serves
 * slices of that result. Otherwise read first replays the sniffed bytes and then passes straight
 * through to upstream. Both open and close clear all position state, so each open starts a fresh
 * stream.
 */
package me.solnero.tv.ui

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.InterruptedIOException

@OptIn(UnstableApi::class)
class PngSegmentDataSource(
    private val upstream: DataSource,
) : DataSource {
    /**
     * Holds up to four bytes read during open; headerLength counts how many arrived and
     * headerPosition counts how many read has already replayed.
     */
    private val header = ByteArray(4)
    private var headerLength = 0
    private var headerPosition = 0
    /**
     * Set only after a PNG-wrapped open; while it is set, read ignores both the header and
     * upstream.
     */
    private var media: UnwrappedMedia? = null
    private var mediaPosition = 0

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        resetState()
        val length = upstream.open(dataSpec.directDataSpec())
        headerLength = upstream.readUpstream(header, 0, header.size)
        if (!PngWrappedSegment.startsWithPngMagic(header, headerLength)) return length

        val data = upstream.readWrappedSegment(length)
        val unwrapped = PngWrappedSegment.unwrap(data.data, data.length)
        media = unwrapped
        // The reported length is that of the unwrapped media, not of the upstream response.
        return unwrapped.length.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        media?.let { value ->
            val remaining = value.length - mediaPosition
            if (remaining <= 0) return C.RESULT_END_OF_INPUT
            val count = minOf(length, remaining)
            System.arraycopy(value.data, value.offset + mediaPosition, buffer, offset, count)
            mediaPosition += count
            return count
        }
        // Replay the bytes already consumed while sniffing for the PNG signature.
        if (headerPosition < headerLength) {
            val count = minOf(length, headerLength - headerPosition)
            System.arraycopy(header, headerPosition, buffer, offset, count)
            headerPosition += count
            return count
        }
        return upstream.read(buffer, offset, length)
    }

    override fun getUri() = upstream.uri

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> = upstream.responseHeaders

    override fun close() {
        resetState()
        upstream.close()
    }

    private fun DataSpec.directDataSpec(): DataSpec {
        val source = uri?.toString() ?: return this
        val direct = PngWrappedSegment.directSegmentUrl(source)
        return if (direct == source) this else withUri(Uri.parse(direct))
    }

    private fun resetState() {
        media = null
        mediaPosition = 0
        headerLength = 0
        headerPosition = 0
    }

    private fun DataSource.readUpstream(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        var total = 0
        while (total < length) {
            // Loops because one upstream read may return fewer bytes than asked for; it stops
            // short only at end of input.
            val read = read(buffer, offset + total, length - total)
            if (read == C.RESULT_END_OF_INPUT) break
            total += read
        }
        return total
    }

    // Reads the whole wrapped segment into memory, growing the buffer when the length is unknown.
    private fun DataSource.readWrappedSegment(upstreamLength: Long): UnwrappedMedia {
        val unknownLength = upstreamLength == C.LENGTH_UNSET.toLong()
        // A known length above the cap fails before any buffer is allocated.
        if (!unknownLength && upstreamLength > MaxPngSegmentBytes) throw tooLarge()

        var data = ByteArray(
            if (unknownLength) 1024 * 1024 else maxOf(upstreamLength.toInt(), headerLength),
        )
        header.copyInto(data, 0, 0, headerLength)
        var total = headerLength
        while (true) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            // An unknown length starts at 1 MiB and doubles each time the buffer fills: 1, 2, 4
            // and so on up to 64 MiB. Filling the 64 MiB buffer without reaching end of input
            // throws.
            if (total == data.size) {
                // With a known length, a full buffer ends the read without waiting for end of
                // input.
                if (!unknownLength) return UnwrappedMedia(data, 0, total)
                if (total >= MaxPngSegmentBytes) throw tooLarge()
                data = data.copyOf(minOf(total * 2, MaxPngSegmentBytes))
            }
            val read = read(data, total, data.size - total)
            if (read == C.RESULT_END_OF_INPUT) return UnwrappedMedia(data, 0, total)
            total += read
        }
    }

    private fun tooLarge(): ParserException =
        ParserException.createForMalformedContainer(
            "PNG segment is larger than ${MaxPngSegmentBytes / 1024 / 1024} MiB",
            null,
        )
}

/*
 * Size cap on a buffered PNG-wrapped segment, 64 MiB.
 */
const val MaxPngSegmentBytes = 64 * 1024 * 1024
