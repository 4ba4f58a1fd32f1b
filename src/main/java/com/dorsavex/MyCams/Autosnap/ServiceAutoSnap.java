/*
 * Runs each time one of the autosnap alarms starts it. It loads the named cam, takes one snapshot
 * through the camera manager for its type and posts a status notification. It then either arms the
 * next alarm to itself or ends the run by saving period "Nothing". The run length is the current
 * time in seconds minus the request code saved on the cam, and each mode has its own limit. Fields
 * are rewritten on every start, so each start depends only on its intent and the database record.
 */
package com.dorsavex.MyCams.Autosnap;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.application.CameraManager;
import com.dorsavex.MyCams.application.FoscamHdCameraManager;
import com.dorsavex.MyCams.application.HedenCameraManager;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamNotFoundException;
import com.dorsavex.MyCams.exception.InvalidCamException;
import com.dorsavex.MyCams.exception.UnavailableCamException;
import com.dorsavex.MyCams.exception.UnsupportedCamAction;
import com.dorsavex.MyCams.vo.Cam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceAutoSnap extends Service {
	private static final String TAG = "MY_CAMS";
	private String camUsed = null;
	private Cam used_camera = null; // Current / just used camera
	private CameraManager camManager = null;
	private String autoSnapMode;
	/**
	 * Taken from the intent and reused for the next PendingIntent, so the whole chain of alarms
	 * keeps one request code.
	 */
	private int requestCode;

	@Override
	public void onCreate() {
		// Notifications share the fixed id 10022 in notifier, so each new one replaces the
		// previous.
		Toast.makeText(this, " MyCams autosnap service creation ",Toast.LENGTH_SHORT).show();
		Log.d(TAG, "Service onCreate");
		notifier("MyCams", "Autosnap service running");
		super.onCreate();
	}

	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Placeholder used when the intent has no extras; in that case nothing is scheduled and
		// the method just returns START_NOT_STICKY.
		camUsed = "Vide";
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("cam")) {
				camUsed = intent.getExtras().getString("cam");
				autoSnapMode = intent.getExtras().getString("mode");
				requestCode = intent.getExtras().getInt("requestCode");
				// used cam detail
				used_camera = new Cam();
				used_camera.setName(camUsed);
				CamSqlLite camDb = new CamSqlLite(this);
				// The cam is reloaded from the database rather than trusting the intent's mode, so
				// a period already set to "Nothing" ends the chain here.
				used_camera = camDb.getCamByName(used_camera);
				// Verifie qu'il existe une autosnap pour ce service
				if (used_camera.getPeriodSnapshot() == null) {
					stopSelf();
				} else if (used_camera.getPeriodSnapshot() == null) {
					stopSelf();
				} else if (used_camera.getPeriodSnapshot().equalsIgnoreCase("Nothing")) {
					stopSelf();
				} else {
					try {
						// HEDEN and FOSCAM cams both go through HedenCameraManager, FOSCAM_HD cams through
						// FoscamHdCameraManager.
						if (used_camera.getType().equals(Cam.SupportedCamTypes.HEDEN.name()))
							camManager = new HedenCameraManager(used_camera);
						else if (used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM.name()))
							camManager = new HedenCameraManager(used_camera);
						else if (used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name()))
							camManager = new FoscamHdCameraManager(used_camera);
						// Any of the three caught exceptions is only logged. Rescheduling below
						// still runs after a failed snapshot.
						camManager.takeSnapshot();
						String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
						notifier(camUsed, autoSnapMode + " at " + currentDateTimeString);
						Log.d(TAG, camUsed + " : " + autoSnapMode+ ", snap at " + currentDateTimeString);
					} catch (InvalidCamException e) {
						Log.d(TAG, "AutoSnapshot : InvalidCamException -> " + e);
						e.printStackTrace();
					} catch (UnsupportedCamAction e) {
						Log.d(TAG, "AutoSnapshot : UnsupportedCamAction : " + e);
						e.printStackTrace();
					} catch (UnavailableCamException e) {
						Log.d(TAG, "AutoSnapshot : UnavailableCamException : + e");
						e.printStackTrace();
					}
					// Verifier si le prochain timing est valide
					int currentTime = (int) (System.currentTimeMillis() / 1000);
					// Example: with a saved request code of 1,000,000 and a current time of
					// 1,003,700, the elapsed time is 3,700 s, which is over 3,600, so an Hourly
					// run stops.
					int elapseTime = currentTime - used_camera.getRequestCode();
					boolean continuePending = true;
					final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm"); 					
					// An Hourly run stops after 3,600 s (1 hour) and a Daily run after 86,400 s
					// (24 hours).
					if ((autoSnapMode.equalsIgnoreCase("Hourly")) && (elapseTime > 1 * 3600))
						continuePending = false;
					if ((autoSnapMode.equalsIgnoreCase("Daily")) && (elapseTime > 1 * 3600 * 24)) // 24 heures fixe
						continuePending = false;
					// Monthly stops after 2,592,000 s (30 days) and Yearly after 31,536,000 s (365
					// days).
					if ((autoSnapMode.equalsIgnoreCase("Monthly")) && (elapseTime > (3600 * 24 * 30)))
						continuePending = false;
					if ((autoSnapMode.equalsIgnoreCase("Yearly")) && (elapseTime > (3600 * 24 * 365)))
						continuePending = false;
					if (used_camera.getPeriodSnapshot().toString().equalsIgnoreCase("Nothing"))
						continuePending = false;
					
					if (continuePending) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date());
						Log.d(TAG, "Alarm at " + formatter.format(calendar.getTime()));
						String[] yearlyHour;
						// Next fire times: Hourly in 30 s, Daily in 30 min, Monthly in 2 h, Yearly
						// tomorrow at the cam's saved hour.
						if (autoSnapMode.equalsIgnoreCase("Hourly"))
							calendar.add(Calendar.SECOND, 30);
						if (autoSnapMode.equalsIgnoreCase("Daily"))
							calendar.add(Calendar.MINUTE, 30);
						if (autoSnapMode.equalsIgnoreCase("Monthly"))
							calendar.add(Calendar.HOUR, 2);
						if (autoSnapMode.equalsIgnoreCase("Yearly")) {
							// The saved hour must hold "H:M" with numeric parts; a missing value
							// or another format throws here, and that error is not caught.
							yearlyHour = used_camera.getYearlyHour().toString().split(":");
							calendar.add(Calendar.DATE, 1);
							calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(yearlyHour[0]));
							calendar.set(Calendar.MINUTE, Integer.parseInt(yearlyHour[1]));
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
						}
						try {
							Intent myIntent = new Intent(this, ServiceAutoSnap.class);
							myIntent.putExtra("cam", camUsed);
							myIntent.putExtra("mode", autoSnapMode);
							myIntent.putExtra("requestCode", requestCode);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The same cam, mode and request code rebuild an equal PendingIntent,
							// so setting it replaces any alarm still pending for this chain.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, myIntent, 0);
							myIntent.putExtra("pendingIntent", pendingIntent);
							AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							if (android.os.Build.VERSION.SDK_INT < 19)
								alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
							else
								alarm.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), pendingIntent);
							Log.d(TAG, "Next Alarm at " + formatter.format(calendar.getTime()));
						} catch (Exception e) {
							Log.d(TAG, "Stoping autosnapshot Exception -> " + e);
							e.printStackTrace();
						}
					} else {
						// Saving "Nothing" ends the run: the next start stops at the period check,
						// and BootReceiver skips the cam.
						used_camera.setPeriodSnapshot("Nothing");
						Log.d(TAG, "End of " + autoSnapMode + " on " + camUsed+ " at " + formatter.format(new Date()));
						try {
							camDb.updateCam(used_camera);
						} catch (CamNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// The system will not restart the service after killing it; the next start comes only from
		// an alarm.
		return START_NOT_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		final String path = Environment.getExternalStorageDirectory()+ "/MyCams/tmp/test.txt";
		OutputStreamWriter outputStreamWriter;
		try {
			outputStreamWriter = new OutputStreamWriter(openFileOutput(path, Context.MODE_PRIVATE));
			outputStreamWriter.write("Essai");
			outputStreamWriter.close();
			super.onStart(intent, startId);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "MyCams autosnap service onStart",Toast.LENGTH_SHORT).show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Toast.makeText(this, "MyCams autosnap service onBind",Toast.LENGTH_SHORT).show();
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Toast.makeText(this, "MyCams autosnap service onUnbind",Toast.LENGTH_SHORT).show();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this, " Service Removed ", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "onDestroyed");
		super.onDestroy();
	}

	/**
	 * Posts a notification under the fixed id 10022, so each call replaces the last one. The title
	 * and message come from the caller, and tapping the notification sends a PendingIntent aimed
	 * at this service.
	 */
	public void notifier(String title, String message) {
		String ns = Context.NOTIFICATION_SERVICE;
		int NOTIFICATION = 10022;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = R.drawable.ic_mycams;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// Information for the Notifications Panel
		CharSequence contentTitle = title;
		CharSequence contentText = message;
		// contentIntent is the PendingIntent to send when the Notification
		// is selected (via a click).
		Intent notificationIntent = new Intent(this, ServiceAutoSnap.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		// Send the notification to the system.
		mNotificationManager.notify(NOTIFICATION, notification);
	}

}
