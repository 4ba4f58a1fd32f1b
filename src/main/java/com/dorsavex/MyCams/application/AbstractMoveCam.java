package com.dorsavex.MyCams.application;

import android.os.AsyncTask;

/**
 * Sends a move or setting command to a camera in the background.
 */
public abstract class AbstractMoveCam extends AsyncTask<String, String, String> {
}
