package com.dorsavex.MyCams;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.IpCamera;

/**
 * Base of the tests run against the IP camera stand-in: it starts before each test; after it the
 * main screen, when one was started, is destroyed, the background tasks end and the camera stops.
 */
public abstract class WithCamera {

	protected IpCamera camera;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startCamera() throws Exception {
		camera = new IpCamera(0, Fixtures.LOGIN, Fixtures.PASSWORD);
	}

	@After
	public void stopCamera() throws InterruptedException {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Once the app's tasks are done, none is left to reach the external storage of the next test.
		awaitTasks();
		camera.stop();
	}

	/** Waits for the app's background tasks: they run one after another on the serial executor. */
	protected static void awaitTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	/** Starts MainActivity as Android does: create, start, resume. */
	protected MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
	}
}
