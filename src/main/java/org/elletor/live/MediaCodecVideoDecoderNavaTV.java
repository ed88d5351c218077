/*
 * Reuses the call decoder's H.264 setup for a live stream, with a factory that returns this
 * subclass type.
 */
package org.elletor.live;

import org.elletor.voip.MediaCodecVideoDecoder;

/**
 * H.264 decoder of a live stream; it decodes as the call's video decoder does, one per stream key.
 */
public class MediaCodecVideoDecoderNavaTV extends MediaCodecVideoDecoder {
    public static MediaCodecVideoDecoderNavaTV createMediaCodecVideoDecoder(int width, int height) {
        MediaCodecVideoDecoderNavaTV decoder = new MediaCodecVideoDecoderNavaTV();
        decoder.initDecode(width, height);
        return decoder;
    }
}
