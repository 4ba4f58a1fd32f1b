package com.dorsavex.MyCams.application;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Takes a snapshot of a camera in the background.
 */
public abstract class AbstractSnapshot extends AsyncTask<String, Void, Bitmap> {
}
