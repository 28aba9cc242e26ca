/*
 * Reads media segments that a server hides behind image data: the response is a complete PNG
 * (signature, chunks, IEND) with the media bytes after it. PngSegmentDataSource sniffs the
 * signature and hands the whole response here.
 */
package me.solnero.tv.ui

import androidx.annotation.OptIn
import androidx.media3.common.ParserException
import androidx.media3.common.util.UnstableApi

/**
 * The media bytes are data[offset until offset + length]; they are not copied out of the buffer.
 */
internal class UnwrappedMedia(
    val data: ByteArray,
    val offset: Int,
    val length: Int,
)

@OptIn(UnstableApi::class)
internal object PngWrappedSegment {
    private val PngMagic = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    fun startsWithPngMagic(header: ByteArray, length: Int): Boolean =
        length >= PngMagic.size && PngMagic.indices.all { header[it] == PngMagic[it] }

    /**
     * Walks the chunks after the 8-byte signature (length, type, data, CRC each) to the end of
     * IEND; what follows is the media.
     */
    fun unwrap(data: ByteArray, length: Int): UnwrappedMedia {
        var position = 8
        while (position + 8 <= length) {
            val chunkLength = (data[position].toInt() and 0xFF shl 24) or
                (data[position + 1].toInt() and 0xFF shl 16) or
                (data[position + 2].toInt() and 0xFF shl 8) or
                (data[position + 3].toInt() and 0xFF)
            val next = position + 12L + chunkLength
            if (chunkLength < 0 || next > length) break
            val iend = String(data, position + 4, 4, Charsets.US_ASCII) == "IEND"
            position = next.toInt()
            if (iend) return UnwrappedMedia(data, position, length - position)
        }
        throw ParserException.createForMalformedContainer("PNG-wrapped segment holds no media after its image", null)
    }

    /**
     * Segment URLs are requested as the playlist names them.
     */
    fun directSegmentUrl(url: String): String = url
}
