/*
 * Robolectric tests of scheduled snapshots. Each test stores cams through Fixtures and CamSqlLite.
 * It then drives the Autosnap screen, the ServiceAutoSnap service, the main screen's auto-snap
 * button or BootReceiver. Finally it reads the alarms recorded by the shadow AlarmManager and the
 * cam rows, checking trigger times, intent extras and the stored period, hour and request code.
 */
package com.dorsavex.MyCams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.dorsavex.MyCams.Autosnap.Autosnap;
import com.dorsavex.MyCams.Autosnap.BootReceiver;
import com.dorsavex.MyCams.Autosnap.ServiceAutoSnap;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.vo.Cam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;

/** Autosnap arms the alarms, ServiceAutoSnap runs them, BootReceiver re-arms them. */
@RunWith(RobolectricTestRunner.class)
public class AutoSnapshotTest extends WithCamera {

	/**
	 * These use the Robolectric application, the same context the tested components run in.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final CamSqlLite db = new CamSqlLite(context);
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void prepareStorage() {
		// Creates the app folder on the emulated external storage before each test.
		new File(Environment.getExternalStorageDirectory() + "/MyCams").mkdirs();
	}

	/**
	 * Saves a cam on the inherited camera's port and stores its period, yearly hour and request
	 * code, so a service run or a boot finds a schedule already set.
	 */
	private Cam schedule(String name, String type, String period, String hour, int requestCode) throws Exception {
		Cam cam = Fixtures.saveCam(name, type, camera.port);
		cam.setPeriodSnapshot(period);
		cam.setYearlyHour(hour);
		cam.setRequestCode(requestCode);
		db.updateCam(cam);
		return cam;
	}

	/**
	 * Always opens Autosnap for the cam named "Garden", and asserts that tapping start closes the
	 * screen before reading the next alarm.
	 */
	private ShadowAlarmManager.ScheduledAlarm start(int choice, int hour, int minute) {
		Autosnap screen = Robolectric.buildActivity(Autosnap.class, new Intent().putExtra("cam", "Garden")).setup().get();
		((RadioGroup) screen.findViewById(R.id.GrpAutosnapChoice)).check(choice);
		TimePicker time = (TimePicker) screen.findViewById(R.id.timePicker1);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		Fixtures.touch(screen, R.id.ib_start);
		assertTrue(screen.isFinishing());
		return shadowOf(alarms).getNextScheduledAlarm();
	}

	@Test
	public void autosnapArmsTheAlarmForEachPeriodAndStoresIt() throws Exception {
		Cam garden = Fixtures.saveCam("Garden", "HEDEN", camera.port);
		// Set to 0 so the later check for 5 shows that arming the schedule stored a new rate.
		garden.setSnapshotRefreshRate(0);
		Fixtures.update(garden);
		long before = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = start(R.id.autosnap_daily, 0, 0);
		// A daily start fires about 30 s after the tap, inside the window from before + 30000 to
		// now + 30000 ms, whatever time was picked.
		assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30000);
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ServiceAutoSnap.class.getName(), service.getComponent().getClassName());
		assertEquals("Daily", service.getStringExtra("mode"));
		Cam cam = db.getCamByName(new Cam("Garden"));
		assertEquals("Daily", cam.getPeriodSnapshot());
		assertEquals(service.getIntExtra("requestCode", 0), cam.getRequestCode());
		assertEquals(5, cam.getSnapshotRefreshRate());

		// A time 5 minutes in the past makes Yearly roll over to the next day, with seconds and
		// milliseconds at zero: at 14:32:40, picking 14:27 gives tomorrow at 14:27:00.000.
		Calendar passed = Calendar.getInstance();
		passed.add(Calendar.MINUTE, -5);
		alarm = start(R.id.autosnap_yearly, passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
		Calendar tomorrow = (Calendar) passed.clone();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);
		cam = db.getCamByName(new Cam("Garden"));
		assertEquals("Yearly", cam.getPeriodSnapshot());
		// The hour is stored unpadded as "H:M", for example "7:5" for 07:05, and the request code
		// becomes the trigger time in seconds.
		assertEquals(passed.get(Calendar.HOUR_OF_DAY) + ":" + passed.get(Calendar.MINUTE), cam.getYearlyHour());
		assertEquals((int) (tomorrow.getTimeInMillis() / 1000), cam.getRequestCode());
	}

	private void runService(String mode, int requestCode) {
		Intent intent = new Intent(context, ServiceAutoSnap.class).putExtra("cam", "Garden").putExtra("mode", mode)
				.putExtra("requestCode", requestCode);
		Robolectric.buildService(ServiceAutoSnap.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void eachAlarmTakesASnapshotNotifiesAndArmsTheNextOneUntilTheRunIsOver() throws Exception {
		// The run's start in seconds, stored in the cam row and passed to the service as the
		// request code.
		int started = (int) (System.currentTimeMillis() / 1000);
		Cam cam = schedule("Garden", "FOSCAM_HD", "Hourly", "12:00", started);
		long before = System.currentTimeMillis();
		runService("Hourly", started);
		String folder = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/Garden";
		// Waits for the service to write exactly one snapshot in the cam's folder.
		Fixtures.idleUntil(() -> new File(folder).list() != null && new File(folder).list().length == 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Garden", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
		long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
		assertTrue(next >= before + 30000 && next <= System.currentTimeMillis() + 30000);

		// As asserted, a Daily run re-arms 30 minutes ahead and a Monthly run 120 minutes ahead,
		// while the Hourly run above re-armed 30 s ahead.
		int[] minutes = { 30, 120 };
		String[] modes = { "Daily", "Monthly" };
		for (int i = 0; i < modes.length; i++) {
			before = System.currentTimeMillis();
			runService(modes[i], started);
			next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
			assertTrue(next >= before + minutes[i] * 60000 && next <= System.currentTimeMillis() + minutes[i] * 60000);
		}
		cam.setYearlyHour("7:5");
		// A request code twenty days old with the hour "7:5"; the next Yearly alarm is still
		// expected tomorrow at 07:05.
		cam.setRequestCode(started - 20 * 24 * 3600);
		db.updateCam(cam);
		runService("Yearly", started);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));

		// 3700 s is just over an hour before the start; an Hourly run with this code ends the
		// schedule, sets the period to "Nothing" and arms nothing.
		int anHourAgo = started - 3700;
		cam.setRequestCode(anHourAgo);
		db.updateCam(cam);
		// Clears the recorded alarms so the null check sees only what this last run arms.
		shadowOf(alarms).getScheduledAlarms().clear();
		runService("Hourly", anHourAgo);
		assertEquals("Nothing", db.getCamByName(new Cam("Garden")).getPeriodSnapshot());
		assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void theMainButtonAsksBeforeStoppingARunningSchedule() throws Exception {
		Cam cam = schedule("Garden", "HEDEN", "Hourly", "12:00", 1);
		cam.setSnapshotRefreshRate(0);
		db.updateCam(cam);
		MainActivity activity = startMain();
		ImageView button = (ImageView) activity.findViewById(R.id.auto_snap);
		// The off icon is expected while a schedule runs; confirming the dialog stops it, shows
		// the on icon and restores a refresh rate of 5.
		assertEquals(R.drawable.ic_auto_snap_off, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idleUntil(() -> "Nothing".equals(db.getCamByName(new Cam("Garden")).getPeriodSnapshot()));
		assertEquals(R.drawable.ic_auto_snap, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(5, db.getCamByName(cam).getSnapshotRefreshRate());

		button.performClick();
		assertEquals(Autosnap.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterBootOnlyMonthlyAndYearlyCamsAreRearmed() throws Exception {
		schedule("Hourly", "HEDEN", "Hourly", "12:00", 1);
		schedule("Monthly", "HEDEN", "Monthly", "12:00", 2);
		schedule("Yearly", "HEDEN", "Yearly", "7:5", 3);
		schedule("Idle", "HEDEN", "Nothing", "12:00", 4);
		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Only the Monthly and Yearly cams get an alarm after boot; the Hourly and "Nothing" cams
		// get none.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			String cam = shadowOf(alarm.operation).getSavedIntent().getStringExtra("cam");
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			if (cam.equals("Yearly")) {
				assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
				assertEquals(5, at.get(Calendar.MINUTE));
				// The Yearly alarm lands at 07:05, and its trigger time in seconds is written back
				// as the request code.
				assertEquals((int) (alarm.triggerAtTime / 1000), db.getCamByName(new Cam(cam)).getRequestCode());
			} else {
				assertEquals("Monthly", cam);
				// Monthly is re-armed 7200000 ms (two hours) from now, within 5 s.
				assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 7200000) < 5000);
			}
		}
	}
}
