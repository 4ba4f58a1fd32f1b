package com.dorsavex.MyCams;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.vo.Cam;

import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests: saving cams as CreateCam does, and letting the main looper run
 * until the app's background work has shown its result.
 */
public final class Fixtures {

	public static final String LOGIN = "admin";
	public static final String PASSWORD = "secret";

	private Fixtures() {
	}

	/** Saves a cam on 127.0.0.1, as CreateCam does; the returned Cam holds its id. */
	public static Cam saveCam(String name, String type, int port) throws Exception {
		Cam cam = new Cam();
		cam.setName(name);
		cam.setType(type);
		cam.setIp("127.0.0.1");
		cam.setPort(port);
		cam.setLogin(LOGIN);
		cam.setPassword(PASSWORD);
		cam.setStreamType("MAIN");
		cam.setShortStep(10);
		cam.setLongStep(30);
		cam.setSnapshotRefreshRate(3);
		cam.setId(new CamSqlLite(RuntimeEnvironment.getApplication()).createCam(cam));
		return cam;
	}

	/** Saves the changes made to a saved cam, as EditCam does. */
	public static void update(Cam cam) throws Exception {
		new CamSqlLite(RuntimeEnvironment.getApplication()).updateCam(cam);
	}

	/** A Wi-Fi-only device: it has no mobile network info at all (Robolectric's Wi-Fi is off). */
	public static void noMobileNetwork() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/** A finger put on the view: the app's buttons act on ACTION_DOWN. */
	public static void touch(Activity activity, int id) {
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** What the view draws, as Robolectric's canvas describes it ("Bitmap for ..." per picture). */
	public static String drawn(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 320, 240);
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not met in time");
	}
}
