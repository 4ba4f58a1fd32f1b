package com.dorsavex.MyCams.application;

import android.os.AsyncTask;

/**
 * Reads the indoor/outdoor mode of a camera in the background.
 */
public abstract class AbstractCamModeStatus extends AsyncTask<String, Void, String> {
}
