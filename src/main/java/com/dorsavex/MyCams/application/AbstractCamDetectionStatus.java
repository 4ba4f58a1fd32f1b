package com.dorsavex.MyCams.application;

import android.os.AsyncTask;

/**
 * Reads the motion detection state of a camera in the background.
 */
public abstract class AbstractCamDetectionStatus extends AsyncTask<String, Void, String> {
}
