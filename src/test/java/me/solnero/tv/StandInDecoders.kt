/*
 * The device's decoders, played by stand-ins through Robolectric's MediaCodec shadows: a decoder for
 * the AAC audio that the stub server's segments carry, giving out silence. The app is unchanged.
 */
package me.solnero.tv

import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

internal fun registerStandInDecoders() {
    val name = "stand-in.aac.decoder"
    val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2)
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
        ).build(),
    )
    // Each AAC frame decodes to 1024 silent stereo 16-bit samples.
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { _, output -> output.put(ByteArray(4096)) })
}
