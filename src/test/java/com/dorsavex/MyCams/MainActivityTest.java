package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.vo.Cam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.IpCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private IpCamera camera;
	private ActivityController<MainActivity> controller;

	@Before
	public void startCamera() throws Exception {
		camera = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		camera.stop();
	}

	@Test
	public void withoutCamTheNoDataPanelAsksToCreateOne() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.RLNoData).getVisibility());
		assertEquals("Create a new cam by clicking on + icon in header",
				((TextView) activity.findViewById(R.id.IVNoData)).getText().toString());
	}

	@Test
	public void thePreferedCamIsListedFirstAndSelected() throws Exception {
		Fixtures.saveCam("Garden", "FOSCAM", camera.port);
		Cam porch = Fixtures.saveCam("Porch", "FOSCAM", camera.port);
		CamSqlLite db = new CamSqlLite(RuntimeEnvironment.getApplication());
		porch.setPrefered(true);
		porch.setId(db.getCamByName(porch).getId());
		db.updateCam(porch);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertEquals("Porch", ((TextView) activity.findViewById(2000)).getText().toString());
		assertEquals("Garden", ((TextView) activity.findViewById(2001)).getText().toString());
		assertEquals("Porch", activity.used_cam_name);
		assertEquals(View.VISIBLE, activity.findViewById(3000).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(3001).getVisibility());
	}

	@Test
	public void aHedenCamShowsItsFramesInTheMjpegView() throws Exception {
		Fixtures.saveCam("Garden", "HEDEN", camera.port);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Fixtures.idleUntil(() -> activity.getMis() != null);
		Fixtures.idleUntil(() -> Fixtures.drawn(activity.getMv()).contains("Bitmap for"));
		assertTrue(camera.received("/videostream.cgi?user=admin&pwd=secret"));
	}
}
