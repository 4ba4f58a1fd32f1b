package com.jallevan.sdk;

/**
 * Stand-in for the camera SDK's audio/video buffer (the SDK itself is not available here): one
 * frame of data, its length, and for video its format (0 H.264, 1 JPEG).
 */
public class AVStreamData {
    public byte[] data;
    public int dataLen;
    public int videoFormat;
}
