/*
 * Displays a live MJPEG stream. setSource keeps a MjpegInputStream and starts a worker thread
 * whose run loop reads and decodes frames, stores the latest one in a volatile field and posts a
 * redraw. onDraw runs on the UI thread and draws that bitmap, either letterboxed or stretched,
 * with an optional frames-per-second label. stopPlayback clears the running flag, so the loop ends
 * before its next read.
 */
package com.dorsavex.MyCams.MjpegView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * Shows the frames of an MjpegInputStream. A thread reads and decodes the frames; onDraw draws
 * the last one.
 */
public class MjpegView extends View implements Runnable {

	public static final String TAG = "MY_CAMS";

	/** The frame fits in the view and keeps its ratio (portrait). */
	public static final int SIZE_BEST_FIT = 4;
	/** The frame fills the view (landscape). */
	public static final int SIZE_FULLSCREEN = 8;

	private MjpegInputStream source = null;
	private Thread thread = null;
	/**
	 * Checked by the worker before each read; volatile so a stop from the UI thread is seen.
	 */
	private volatile boolean running = false;
	/**
	 * Written by the worker and read by onDraw, which copies it to a local so one draw uses one
	 * bitmap.
	 */
	private volatile Bitmap frame = null;
	private int displayMode = SIZE_BEST_FIT;
	private boolean showFps = false;
	private String fps = "";
	private final Paint fpsPaint = new Paint();

	public MjpegView(Context context) {
		super(context);
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(20);
	}

	/**
	 * Keeps the source and starts playing it.
	 */
	public void setSource(MjpegInputStream source) {
		this.source = source;
		startPlayback();
	}

	/**
	 * Starts the frame thread once a source is set.
	 */
	public void startPlayback() {
		// The running guard keeps a second call from starting a second reader on the same stream;
		// with no source nothing starts.
		if (source != null && !running) {
			running = true;
			thread = new Thread(this, "MjpegView");
			thread.start();
		}
	}

	public void stopPlayback() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
		postInvalidate();
	}

	public void showFps(boolean showFps) {
		this.showFps = showFps;
	}

	@Override
	public void run() {
		int frames = 0;
		long start = System.currentTimeMillis();
		while (running) {
			try {
				Bitmap bitmap = source.readMjpegFrame();
				// A frame that does not decode is skipped, leaving the counter and the shown
				// bitmap unchanged.
				if (bitmap == null) {
					continue;
				}
				frame = bitmap;
				frames++;
				long now = System.currentTimeMillis();
				if (now - start >= 1000) {
					// Integer average over the window, for example 12 frames in 1200 ms give 12000
					// / 1200 = 10 fps.
					fps = (frames * 1000 / (now - start)) + " fps";
					frames = 0;
					start = now;
				}
				postInvalidate();
			} catch (IOException e) {
				Log.d(TAG, "MjpegView stream ended : " + e);
				// Any read error, end of stream included, ends the loop; startPlayback must be
				// called again to resume.
				running = false;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = frame;
		if (bitmap == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		Rect dest = new Rect(0, 0, width, height);
		// Any mode other than SIZE_BEST_FIT keeps dest as the whole view and stretches the frame.
		if (displayMode == SIZE_BEST_FIT) {
			float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
			int fitWidth = width;
			// Fits to the width first, then to the height if that is too tall: a 640x480 frame in
			// a 1080x1920 view gives 1080x810 with top (1920 - 810) / 2 = 555.
			int fitHeight = (int) (width / ratio);
			if (fitHeight > height) {
				fitHeight = height;
				fitWidth = (int) (height * ratio);
			}
			int left = (width - fitWidth) / 2;
			int top = (height - fitHeight) / 2;
			dest.set(left, top, left + fitWidth, top + fitHeight);
		}
		canvas.drawBitmap(bitmap, null, dest, null);
		if (showFps) {
			canvas.drawText(fps, dest.left + 10, dest.bottom - 10, fpsPaint);
		}
	}
}
