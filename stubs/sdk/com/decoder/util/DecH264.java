package com.decoder.util;

/**
 * Stand-in for the native H.264 decoder, which is not available here. It decodes nothing and
 * reports no picture: the SDK stand-in sends JPEG frames, which the app decodes itself.
 */
public class DecH264 {

    public int InitDecoder() {
        return 0;
    }

    public int UninitDecoder() {
        return 0;
    }

    public int DecoderNal(byte[] in, int insize, int[] gotPicture, byte[] out) {
        gotPicture[0] = 0;
        return 0;
    }
}
