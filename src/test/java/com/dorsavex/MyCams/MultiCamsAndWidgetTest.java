/*
 * Robolectric tests of two screens fed by the local HTTP camera. The multi-cams screen is reached
 * from the main menu and returns the chosen cam as an activity result. The home-screen widget
 * shows the preferred cam's name, the time and an icon for the camera's detection state. Tests
 * change the camera's state directly, then poll until the views reflect it.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavex.MyCams.multicams.MultiCams;
import com.dorsavex.MyCams.vo.Cam;
import com.dorsavex.MyCams.widget.WidgetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

/** The multi-cams screen and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class MultiCamsAndWidgetTest extends WithCamera {

	@Test
	public void multiCamsShowsAPicturePerCamAndATapSelectsThatCam() throws Exception {
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		Fixtures.saveCam("Porch", "HEDEN", camera.port);
		// A type written in another case, as an imported file may hold it, has no manager.
		Fixtures.saveCam("Attic", "heden", camera.port);
		MainActivity main = startMain();
		// Robolectric only records the started intent, so the test builds MultiCams from it and
		// later hands its result back to the main screen.
		shadowOf(main).clickMenuItem(R.id.menu_multicams);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		MultiCams multi = Robolectric.buildActivity(MultiCams.class, request).setup().get();
		// Index i is Garden, then Porch, shown in view 1000+i (picture) and view 2000+i (caption);
		// the lower-case Attic is not checked. Each poll first advances the main looper by 500 ms.
		for (int i = 0; i < 2; i++) {
			// A copy of i that the lambda can capture.
			int cam = i;
			Fixtures.idleUntil(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return multi.findViewById(1000 + cam).getVisibility() == View.VISIBLE
						&& ((TextView) multi.findViewById(2000 + cam)).getText().toString().endsWith("Detection : OFF");
			});
			assertTrue(((ImageView) multi.findViewById(1000 + i)).getDrawable() != null);
			// The caption has four lines: the name, a clock time, a refresh rate of 3 s and the
			// detection state.
			assertTrue(((TextView) multi.findViewById(2000 + i)).getText().toString()
					.matches((i == 0 ? "Garden" : "Porch") + "\n\\d\\d:\\d\\d:\\d\\d\nRefresh rate \\(s\\) : 3\nDetection : OFF"));
		}
		// A tap on Porch's picture finishes the screen, and passing its result to the main screen
		// switches that screen to Porch.
		multi.findViewById(1001).performClick();
		assertTrue(multi.isFinishing());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(multi).getResultIntent());
		assertEquals("Porch", main.used_cam_name);
	}

	@Test
	public void theWidgetShowsThePreferedCamTheTimeAndItsDetection() throws Exception {
		Cam cam = Fixtures.saveCam("Backyard cam", "HEDEN", camera.port);
		cam.setPrefered(true);
		Fixtures.update(cam);
		// Detection is armed before the widget exists, so the widget's first update must show the
		// on icon.
		camera.motionArmed = true;
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(WidgetActivity.class, R.layout.widget);
		View widget = widgets.getViewFor(id);
		// Only the first seven characters of the name are shown: Backyard cam becomes Backyar.
		assertEquals("Backyar", ((TextView) widget.findViewById(R.id.camName)).getText().toString());
		assertTrue(((TextView) widget.findViewById(R.id.lastupdate)).getText().toString().matches("[ \\d]\\d:\\d\\d"));
		// Step 0 checks the update made at creation. Step 1 disarms detection to get off, and step
		// 2 stops the camera to get unknown; both ask for a new update first.
		int[] expected = { R.drawable.widget_on, R.drawable.widget_off, R.drawable.widget_unknown };
		for (int i = 0; i < expected.length; i++) {
			if (i == 1) {
				camera.motionArmed = false;
			} else if (i == 2) {
				camera.stop();
			}
			if (i > 0) {
				new WidgetActivity().onUpdate(RuntimeEnvironment.getApplication(),
						AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), new int[] { id });
			}
			int icon = expected[i];
			Fixtures.idleUntil(() -> shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.imageWidget))
					.getDrawable()).getCreatedFromResId() == icon);
		}
		// Without a mobile radio and with Wi-Fi disconnected, an update only shows the name.
		Fixtures.noMobileNetwork();
		new WidgetActivity().onUpdate(RuntimeEnvironment.getApplication(),
				AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), new int[] { id });
		assertEquals("Backyar", ((TextView) widgets.getViewFor(id).findViewById(R.id.camName)).getText().toString());
	}
}
