/*
 * Public-field holder for one device's name, identifiers and network settings, with TYPE_MJPEG and
 * TYPE_H264 as the defined devType codes.
 */
package com.jallevan.sdk;

public class DevInfo {
    public static final int TYPE_MJPEG = 0;
    public static final int TYPE_H264 = 1;
    public String devName;
    public String uid;
    public int devType;
    public int mediaPort;
    public int webPort;
    public String mac;
    public String ip;

    public int reserve1;
    public int reserve2;
    public int reserve3;
    public int reserve4;

}
