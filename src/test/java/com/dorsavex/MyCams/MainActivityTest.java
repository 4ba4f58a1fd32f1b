/*
 * Tests the main screen's start-up states: an empty cam list, a device without network, the order
 * and selection of several cams, and live MJPEG from a HEDEN cam on the inherited camera. Each
 * test saves its cams first and then starts MainActivity through the inherited helper, because the
 * cam list is read when the activity starts.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.dorsavex.MyCams.vo.Cam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithCamera {

	@Test
	public void withoutCamTheNoDataPanelAsksToCreateOne() {
		MainActivity activity = startMain();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RLNoData).getVisibility());
		assertEquals("Create a new cam by clicking on + icon in header",
				((TextView) activity.findViewById(R.id.IVNoData)).getText().toString());
		// Rotating to landscape must keep the create-a-cam panel visible.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RLNoData).getVisibility());
	}

	@Test
	public void withoutNetworkOnAWifiOnlyDeviceTheScreenSaysSo() throws Exception {
		// Set before the activity starts, so its network check sees no connection.
		Fixtures.noMobileNetwork();
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		MainActivity activity = startMain();
		assertEquals(activity.getString(R.string.toast_no_connection),
				((TextView) activity.findViewById(R.id.IVNoData)).getText().toString());
		// The same text is shown both as a toast and in the panel.
		assertEquals(activity.getString(R.string.toast_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePreferedCamIsListedFirstAndSelected() throws Exception {
		Fixtures.saveCam("Garden", "FOSCAM", camera.port);
		Cam porch = Fixtures.saveCam("Porch", "FOSCAM", camera.port);
		porch.setPrefered(true);
		// The preferred flag is stored by a second save, after saveCam has written the row.
		Fixtures.update(porch);
		MainActivity activity = startMain();
		// Name views carry ids 2000 plus their list position, so the preferred cam comes first
		// even though it was saved second.
		assertEquals("Porch", ((TextView) activity.findViewById(2000)).getText().toString());
		assertEquals("Garden", ((TextView) activity.findViewById(2001)).getText().toString());
		assertEquals("Porch", activity.used_cam_name);
		// Marker views carry ids 3000 plus position; only the selected cam's marker is visible.
		assertEquals(View.VISIBLE, activity.findViewById(3000).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(3001).getVisibility());
	}

	@Test
	public void aHedenCamShowsItsFramesInTheMjpegView() throws Exception {
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		MainActivity activity = startMain();
		Fixtures.idleUntil(() -> activity.getMis() != null);
		// The frame shows up once the view's drawing contains a bitmap.
		Fixtures.idleUntil(() -> Fixtures.drawn(activity.getMv()).contains("Bitmap for"));
		assertTrue(camera.received("/videostream.cgi?user=admin&pwd=secret"));
	}
}
