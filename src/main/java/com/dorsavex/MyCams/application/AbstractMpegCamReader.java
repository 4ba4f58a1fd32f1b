package com.dorsavex.MyCams.application;

import android.os.AsyncTask;

import com.dorsavex.MyCams.MjpegView.MjpegInputStream;

/**
 * Reads the camera's MJPEG video stream in the background and hands it to the MjpegView.
 */
public abstract class AbstractMpegCamReader extends AsyncTask<String, Void, MjpegInputStream> {
}
