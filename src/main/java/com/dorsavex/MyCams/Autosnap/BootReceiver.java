/*
 * Re-arms autosnap alarms when a broadcast arrives, using the periods saved on each cam record.
 * Each cam with a Monthly or Yearly period gets a fresh exact wake-up alarm that starts
 * ServiceAutoSnap. Hourly, Daily and "Nothing" periods are skipped. After arming, the cam's
 * period, hour and request code are written back through CamSqlLite, so ServiceAutoSnap reads the
 * updated values when the alarm fires.
 */
package com.dorsavex.MyCams.Autosnap;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamNotFoundException;
import com.dorsavex.MyCams.vo.Cam;

import java.util.Calendar;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {
	public static final String TAG = "MY_CAMS";
	/**
	 * Holds the cam list from the latest onReceive; it is reloaded on every broadcast.
	 */
	public List<Cam> allcams = null;
	private PendingIntent pendingIntent;
	private Cam used_camera;
	private String used_autosnap_yearlyHour;
	private int autoSnapDelay;	

	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		CamSqlLite csl = new CamSqlLite(context);
		allcams = csl.getAllCams();
		for (int i = 0; i < allcams.size(); i++) {
			if (allcams.get(i).getPeriodSnapshot() != null) {
				// on Relance seulement les camera qui on un period
				String camPeriod = allcams.get(i).getPeriodSnapshot().toString();
				// The request code saved by Autosnap, or by an earlier run of this receiver, keys
				// the PendingIntent built below.
				int requestCode = allcams.get(i).getRequestCode();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				if (camPeriod != null && !camPeriod.equalsIgnoreCase("Nothing")) {
					// On relance seulement autosnap specifique
					// on demarre seulement les alarmes pour les snap automatic monthly et yearly
					if ((camPeriod.equalsIgnoreCase("Hourly")) || ((camPeriod.equalsIgnoreCase("Daily"))))
						continue;
					Intent myIntent = new Intent(context, ServiceAutoSnap.class);
					myIntent.putExtra("cam", allcams.get(i).getName());
					myIntent.putExtra("mode", camPeriod);
					myIntent.putExtra("requestCode", requestCode);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Flags 0 with the stored request code. An alarm set with an equal
					// PendingIntent replaces any earlier alarm for it.
					pendingIntent = PendingIntent.getService(context, requestCode, myIntent, 0);
					myIntent.putExtra("pendingIntent", pendingIntent);
					AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// Any period other than Monthly or Yearly returns from onReceive in the final
					// else, and cams later in the list are then not processed.
					if (camPeriod.equalsIgnoreCase("Monthly")) {
						autoSnapDelay = Autosnap.SNAPSHOTMONTHLY;
						used_autosnap_yearlyHour = "12:00";
						Log.d(TAG, "BootReceiver, restart MONTHLY snap on " + allcams.get(i).getName());
						// First Monthly snap is two hours from now, matching SNAPSHOTMONTHLY; its
						// stored hour is reset to "12:00".
						calendar.add(Calendar.HOUR, 2);
						if (android.os.Build.VERSION.SDK_INT < 19)
							alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						else
							alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					} else if (camPeriod.equalsIgnoreCase("Yearly")) {
						autoSnapDelay = Autosnap.SNAPSHOTYEARLY;
						used_autosnap_yearlyHour = "12:00";
						// Falls back to "12:00" when the cam has no saved hour. A value such as
						// "7:5" splits into 7 and 5, and a time already past today moves to
						// tomorrow.
						if (allcams.get(i).getYearlyHour() != null)
							used_autosnap_yearlyHour = allcams.get(i).getYearlyHour().toString();
						Log.d(TAG,"BootReceiver, restart YEARLY snap on " + allcams.get(i).getName()+ " each " + used_autosnap_yearlyHour);
						String[] yearlyHour = used_autosnap_yearlyHour.split(":");
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(yearlyHour[0]));
						calendar.set(Calendar.MINUTE, Integer.parseInt(yearlyHour[1]));
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						if (calendar.getTimeInMillis() < System.currentTimeMillis())
							calendar.add(Calendar.DAY_OF_YEAR, 1);
						// The saved request code becomes the next fire time in seconds, as in
						// Autosnap's Yearly branch.
						requestCode = (int) (calendar.getTimeInMillis() / 1000);
						if (android.os.Build.VERSION.SDK_INT < 19)
							alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						else
							alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					} else
						return;

					// The listed cam, with its id, carries the new period, hour and request code
					// into updateCam.
					used_camera = allcams.get(i);
					used_camera.setPeriodSnapshot(camPeriod);
					used_camera.setYearlyHour(used_autosnap_yearlyHour);
					used_camera.setRequestCode(requestCode);
					CamSqlLite csl1 = new CamSqlLite(context);
					try {
						csl1.updateCam(used_camera);
					} catch (CamNotFoundException e) {
						Log.d(TAG, "Save autosnap data, CamNotFoundException!!!");
						e.printStackTrace();
					}
				}
			}
		}
	}

}
