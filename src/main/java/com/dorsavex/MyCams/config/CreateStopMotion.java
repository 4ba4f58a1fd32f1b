/*
 * Shows the stop-motion production layout, setting it as the content view when the activity is
 * created and again on every resume.
 */
package com.dorsavex.MyCams.config;

import android.app.Activity;
import android.os.Bundle;

import com.dorsavex.MyCams.R;

/**
 * Shows the stop motion production screen
 */
public class CreateStopMotion extends Activity {

    /** TAG. */
    public final String TAG = "MY_CAMS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.produce_mjpeg_stop_motion);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume inflates the layout again, replacing any views set up earlier.
        setContentView(R.layout.produce_mjpeg_stop_motion);
    }

}
