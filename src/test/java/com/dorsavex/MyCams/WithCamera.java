package com.dorsavex.MyCams;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.IpCamera;

/**
 * Base of the tests run against the IP camera stand-in: it starts before each test; after it the
 * main screen, when one was started, is destroyed and the camera stopped.
 */
public abstract class WithCamera {

	protected IpCamera camera;
	protected ActivityController<MainActivity> controller;

	@Before
	public void startCamera() throws Exception {
		camera = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
	}

	@After
	public void stopCamera() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		camera.stop();
	}

	/** Starts MainActivity as Android does: create, start, resume. */
	protected MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}
}
