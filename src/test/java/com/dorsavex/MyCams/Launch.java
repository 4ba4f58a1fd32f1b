package com.dorsavex.MyCams;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.IpCamera;

/**
 * The start command (README): starts the IP camera stand-in, then MainActivity as Android would,
 * and writes a PNG of its screen to target/screen.png. With -Dcam=HEDEN, FOSCAM or FOSCAM_HD it
 * first saves one cam of that type on the stand-in. Not a test: its name is outside surefire's
 * patterns, so only -Dtest=Launch runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		IpCamera camera = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
		String type = System.getProperty("cam", "");
		if (!type.isEmpty()) {
			Fixtures.saveCam("Cam " + type, type, camera.port);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
		controller.pause().stop().destroy();
		camera.stop();
	}
}
