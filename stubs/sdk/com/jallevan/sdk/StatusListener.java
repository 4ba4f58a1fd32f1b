package com.jallevan.sdk;

/**
 * Stand-in for the camera SDK's status callback (the SDK itself is not available here).
 */
public interface StatusListener {
    void OnStatusCbk(int statusID, int reserve1, int reserve2, int reserve3, int reserve4);
}
