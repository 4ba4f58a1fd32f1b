/*
 * Lets the user choose an autosnap mode for the cam named in the "cam" intent extra. It then arms
 * a first one-shot wake-up alarm that starts ServiceAutoSnap, and saves the chosen mode, hour and
 * request code on that cam's database record. onResume rebuilds the screen, loads the cam through
 * CamSqlLite and wires the start and cancel buttons. ServiceAutoSnap and BootReceiver later read
 * the saved period, hour and request code to re-arm or stop the alarms, so the start button must
 * save before the first alarm fires.
 */
package com.dorsavex.MyCams.Autosnap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.application.CameraManager;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamNotFoundException;
import com.dorsavex.MyCams.vo.Cam;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Autosnap extends Activity implements View.OnClickListener {
	public static final String TAG = "MY_CAMS";
	private static Context context = null;
	// list of possible time between autosnap
	public static final int SNAPSHOTHOURLY = 30 * 1000; // 30sec
	public static final int SNAPSHOTDAILY = 5 * 60 * 1000; // 5 min
	public static final int SNAPSHOTMONTHLY = 2 * 60 * 60 * 1000; // 2 hours
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int.
	 */
	public static final int SNAPSHOTYEARLY = 24 * 60 * 60 * 1000; // 24 hours
	public static final int DEFAULTSNAPSHOTDELAY = 5 * 1000;
	private ImageButton btnStart, btnCancel;
	private String camUsed = null;

	// Camera Data
	private Cam used_camera = null; // Current / just used camera
	private String used_cam_name = null;
	private String used_url = null;
	private String used_port = null;
	private String used_login = null;
	private String used_pwd = null;
	private boolean used_autosnapshot = false;
	/**
	 * Held in milliseconds, while the cam stores seconds; set_cam_used does the conversion.
	 */
	private int used_snap_refresh_rate = DEFAULTSNAPSHOTDELAY;
	private String used_autosnap_period = "Nothing";
	private String used_autosnap_yearlyHour = "12:00";

	private PendingIntent pendingIntent;
	private CameraManager camManager;
	protected int autoSnapDelay;
	protected String autoSnapMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout is set here rather than in onCreate, so every resume re-reads the "cam"
		// extra, reloads the cam and rebinds both listeners.
		setContentView(R.layout.autosnap);
		camUsed = getIntent().getStringExtra("cam");
		used_cam_name = camUsed;
		TextView camName = (TextView) findViewById(R.id.camNameLogs);
		camName.setText(camUsed);

		// used cam detail
		used_camera = new Cam();
		used_camera.setName(camUsed);
		CamSqlLite camBdd = new CamSqlLite(this);
		used_camera = camBdd.getCamByName(used_camera);
		// set active autosnapshot
		set_cam_used(used_camera);

		btnStart = (ImageButton) findViewById(R.id.ib_start);
		btnStart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN schedules anything, but finish() below runs for every event
				// that reaches this listener, so the screen closes after the first touch event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					RadioGroup rg = (RadioGroup) findViewById(R.id.GrpAutosnapChoice);
					int select = rg.getCheckedRadioButtonId();
					// The request code is the tap time in seconds, as an int. Each start
					// therefore gets its own PendingIntent. The same value is stored on the cam,
					// and ServiceAutoSnap subtracts it from the current time to measure how long
					// the run has lasted.
					int requestCode = (int) (System.currentTimeMillis() / 1000);

					// Starts at the current time; the Hourly, Daily and Monthly branches push the
					// first alarm 30 s ahead.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
					// With no radio button checked the id is -1 and the default branch runs: the
					// calendar stays at now, so the alarm fires at once, and autoSnapMode keeps
					// whatever the field already holds.
					switch (select) {
					case R.id.autosnap_hourly:
						autoSnapMode = "Hourly";
						autoSnapDelay = SNAPSHOTHOURLY;
						// For non-yearly modes the stored hour is the tap time formatted as HH:mm.
						used_autosnap_yearlyHour = formatter.format(new Date());
						calendar.add(Calendar.SECOND, 30);
						break;
					case R.id.autosnap_daily:
						autoSnapMode = "Daily";
						autoSnapDelay = SNAPSHOTDAILY;
						used_autosnap_yearlyHour = formatter.format(new Date());
						calendar.add(Calendar.SECOND, 30);
						break;
					case R.id.autosnap_monthly:
						autoSnapMode = "Monthly";
						autoSnapDelay = SNAPSHOTMONTHLY;
						used_autosnap_yearlyHour = formatter.format(new Date());
						calendar.add(Calendar.SECOND, 30);
						break;
					case R.id.autosnap_yearly:
						autoSnapMode = "Yearly";
						autoSnapDelay = SNAPSHOTYEARLY;
						TimePicker TP = (TimePicker) findViewById(R.id.timePicker1);
						String tph = TP.getCurrentHour().toString();
						String tpm = TP.getCurrentMinute().toString();
						// Not zero-padded: 7 h 5 min gives "7:5". The readers split on ':' and use
						// parseInt, so the short form still parses.
						used_autosnap_yearlyHour = tph + ":" + tpm;
						calendar.set(Calendar.HOUR_OF_DAY,
								TP.getCurrentHour().intValue());
						calendar.set(Calendar.MINUTE, TP.getCurrentMinute()
								.intValue());
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// A chosen time already past today moves to tomorrow: a tap at 14:00 that
						// picks 09:30 fires tomorrow at 09:30.
						if (calendar.getTimeInMillis() < System
								.currentTimeMillis())
							calendar.add(Calendar.DAY_OF_YEAR, 1);
						// For Yearly the request code becomes the first fire time in seconds
						// rather than the tap time, so ServiceAutoSnap measures elapsed time from
						// the first snapshot.
						requestCode = (int) (calendar.getTimeInMillis() / 1000);
						break;
					default:
						break;
					}
					Intent myIntent = new Intent(Autosnap.this,
							ServiceAutoSnap.class);
					myIntent.putExtra("cam", used_cam_name);
					myIntent.putExtra("mode", autoSnapMode);
					myIntent.putExtra("requestCode", requestCode);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pendingIntent = PendingIntent.getService(Autosnap.this,
							requestCode, myIntent, 0);
					myIntent.putExtra("pendingIntent", pendingIntent);
					AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// Below API 19, set fires at the exact time; from API 19 set may be batched,
					// so setExact is used to keep the time.
					if (android.os.Build.VERSION.SDK_INT < 19) {
						alarm.set(AlarmManager.RTC_WAKEUP,
								calendar.getTimeInMillis(), pendingIntent);
					} else {
						alarm.setExact(AlarmManager.RTC_WAKEUP,
								calendar.getTimeInMillis(), pendingIntent);
					}
					// update database with mode / and first schedule
					used_camera.setPeriodSnapshot(autoSnapMode);
					used_camera.setYearlyHour(used_autosnap_yearlyHour);
					used_camera.setRequestCode(requestCode);
					CamSqlLite csl = new CamSqlLite(Autosnap.this);
					try {
						csl.updateCam(used_camera);
					} catch (CamNotFoundException e) {
						Log.d(TAG, "Save autosnap data, CamNotFoundException!!!");
						e.printStackTrace();
					}
				}
				finish();
				return true;
			}
		});
		ImageButton bt_cancel = (ImageButton) findViewById(R.id.ib_cancel);
		bt_cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
				}
				return true;
			}
		});
	}

	/**
	 * Blanks every cached field first, so a null cam leaves empty values, then reloads the cam by
	 * name and copies its data into the fields.
	 */
	public void set_cam_used(Cam cam) {
		// initialise les variables
		used_cam_name = "";
		used_url = "";
		used_port = "";
		used_login = "";
		used_pwd = "";
		used_autosnapshot = false;
		used_snap_refresh_rate = DEFAULTSNAPSHOTDELAY;
		used_autosnap_period = "";
		used_autosnap_yearlyHour = "";
		if (cam != null) {
			CamSqlLite csl = new CamSqlLite(this);
			// Replaces used_camera with the freshly loaded record, so a caller's object is used
			// only as a name key.
			used_camera = csl.getCamByName(cam);
			used_cam_name = used_camera.getName();
			used_url = used_camera.getIp();
			used_port = String.valueOf(used_camera.getPort());
			used_login = used_camera.getLogin();
			used_pwd = used_camera.getPassword();
			used_autosnapshot = used_camera.isForceSnapshot();
			// Stored seconds become milliseconds: 10 gives 10,000. A zero or negative rate is
			// changed to 5 on the in-memory cam only, and the field keeps 5,000.
			if (used_camera.getSnapshotRefreshRate() > 0) {
				used_snap_refresh_rate = used_camera.getSnapshotRefreshRate() * 1000;
			} else {
				used_camera.setSnapshotRefreshRate(DEFAULTSNAPSHOTDELAY / 1000);
			}
			used_autosnap_period = used_camera.getPeriodSnapshot();
			// Always "12:00" here, whatever the cam stores; the start button overwrites it before
			// saving.
			used_autosnap_yearlyHour = "12:00";
		}
	}

	@Override
	public void onClick(View v) {
	}
}
