/*
 * Supplies HLS data sources that wrap only media and media-initialization requests in
 * PngSegmentDataSource, so those segments get unwrapped while every other data type receives the
 * plain upstream source.
 */
package me.solnero.tv.ui

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.HlsDataSourceFactory

@OptIn(UnstableApi::class)
class PngSegmentHlsDataSourceFactory(
    private val upstream: DataSource.Factory,
) : HlsDataSourceFactory {
    override fun createDataSource(dataType: Int): DataSource {
        val source = upstream.createDataSource()
        return if (dataType == C.DATA_TYPE_MEDIA || dataType == C.DATA_TYPE_MEDIA_INITIALIZATION) {
            PngSegmentDataSource(source)
        } else {
            source
        }
    }
}
