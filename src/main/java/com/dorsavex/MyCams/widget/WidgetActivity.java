/*
 * Runs a home-screen widget that shows the preferred camera's name, the time of the last refresh
 * and an icon for whether motion detection is armed. onUpdate stores the Context and
 * AppWidgetManager in static fields, writes the name and time, then calls updateAppWidget once per
 * widget id. When Wi-Fi or mobile data is connected, updateAppWidget loads the preferred camera
 * into the static used_* fields. It then builds a get_params.cgi URL and starts
 * statusCamDetection. That task parses the reply off the main thread and then sets the icon.
 * onUpdate must have run first, because the other methods read contextwidget and awm.
 */
package com.dorsavex.MyCams.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.vo.Cam;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WidgetActivity extends AppWidgetProvider {

	private final static String TAG = "MY_CAMS";
	private static final int MODE_PRIVATE = 0;
	public static String used_url = null;
	public static String used_port = null;
	public static String used_login = null;
	public static String used_pwd = null;
	/**
	 * Set only in onUpdate; get_cam_used, isInternetCnx and onPostExecute all read it.
	 */
	public static Context contextwidget;
	public static Cam preferedCam = null;
	public static AppWidgetManager awm;

	/**
	 * Overwritten on each loop pass in onUpdate. A task's onPostExecute updates whatever id it
	 * holds when the task finishes.
	 */
	static int appWidgetId;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;
		contextwidget = context;

		awm = appWidgetManager;

		// With "%k:%M" a 24-hour hour padded with a space is used, so 9:05 shows as " 9:05".
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();

		RemoteViews views = new RemoteViews(contextwidget.getPackageName(),
				R.layout.widget);

		views.setTextViewText(R.id.lastupdate, today.format("%k:%M"));

		// Shown when the database has no preferred camera.
		String camName = "No Pref!";
		// Queried only when nothing is cached yet, though get_cam_used reloads preferedCam on each
		// online update.
		if (preferedCam == null) {

			CamSqlLite csl = new CamSqlLite(contextwidget);
			preferedCam = csl.getPreferedCam();

			if (preferedCam != null) 
				camName = preferedCam.getName();
		} else {
			camName = preferedCam.getName();
		}


		// Names longer than 8 characters are cut to their first 7. For example, "Entrance1" (9)
		// becomes "Entranc", while an 8-character name is kept whole.
		if (camName.length() > 8)
			camName = camName.substring(0, 7);

		views.setTextViewText(R.id.camName, camName);
		
		// Every id gets the same name-and-time views, then starts its own status request.
		for (int i = 0; i <N; i++) {

			 appWidgetId = appWidgetIds[i];

			// update views
			appWidgetManager.updateAppWidget(appWidgetId, views);

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}

	}

	// -----------------------------------------------
	//
	// get params from default cam
	// -----------------------------------------------
	public static void get_cam_used() {

		CamSqlLite csl = new CamSqlLite(contextwidget);
		preferedCam = csl.getPreferedCam();

		// With no preferred camera the used_* fields keep the empty values set by updateAppWidget.
		// The request then goes to an empty host and fails, which gives the unknown icon.
		if (preferedCam == null) {
			Log.d(WidgetActivity.TAG, "Widget : No prefered cam found");
		} else {

			Log.d(WidgetActivity.TAG, "Widget : prefered cam is "
					+ preferedCam.getName());
			used_url = preferedCam.getIp();
			used_port = String.valueOf(preferedCam.getPort());
			used_login = preferedCam.getLogin();
			used_pwd = preferedCam.getPassword();

			
		}




	}

	// -----------------------------------------------
	//
	// Check internet status
	// -----------------------------------------------
	public final static boolean isInternetCnx() {

		boolean internetOn = false;

		// Counts as online when Wi-Fi is connected, or when mobile info exists and is connected.
		// Checking mobile for null first avoids calling getState on a device without a mobile
		// radio.
		ConnectivityManager connec = (ConnectivityManager) contextwidget
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no mobile network info (null).
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
				|| connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState() == NetworkInfo.State.CONNECTED) {
			internetOn = true;
		} else if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState() != NetworkInfo.State.DISCONNECTED
				&& connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState() == NetworkInfo.State.DISCONNECTED) {
		}

		return internetOn;

	}

	// -----------------------------------------------
	//
	// Get status from cam
	// -----------------------------------------------
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		if (isInternetCnx()) {
			// Cleared first so that, when no preferred camera is found, the previous camera's
			// address and credentials are not reused.
			used_url = "";
			used_port = "";
			used_login = "";
			used_pwd = "";

			get_cam_used();

			// Chooses https only when a preferred camera exists and has https set.
			String scheme = (preferedCam != null && preferedCam.isHttps()) ? "https://"
					: "http://";

			statusCamDetection cd = new statusCamDetection();
			// The URL has the form scheme + ip + ":" + port + "/get_params.cgi?user=" + login +
			// "&pwd=" + password. For example, port 80 gives ":80".
			cd.execute(scheme + used_url + ":" + used_port
					+ "/get_params.cgi?user=" + used_login + "&pwd="
					+ used_pwd);

		}

	}

	// ----------------------------------------------
	//
	// Get status of cam
	// ----------------------------------------------
	private static class statusCamDetection extends
			AsyncTask<String, Void, String> {
		private static final String TAG = "MY_CAMS";

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			// Stays "???" when the request throws or no line starts with the alarm prefix.
			String responseString = "???";
			try {
				response = httpclient.execute(new HttpGet(uri[0]));

				BufferedReader inStream = new BufferedReader(
						new InputStreamReader(response.getEntity()
								.getContent()));
				StringBuffer buffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Scans until the first line starting with "var alarm_motion_armed=". A line
				// ending "=1;" gives "OUI"; any other ending, such as "=0;", gives "NON". Earlier
				// lines are appended to buffer.
				while ((line = inStream.readLine()) != null) {
					if (line.startsWith("var alarm_motion_armed=")) {

						if (line.endsWith("=1;"))
							responseString = "OUI";
						else
							responseString = "NON";
						break;
					} else {
						buffer.append(line + NL);
					}
				}
				Log.d(TAG, "Cam detection result : " + responseString);
				inStream.close();

			} catch (Exception e) {

				// Any network or read failure is only logged, and the method returns "???".
				Log.d(TAG, "Cam detection result Exception : " + e.getMessage());
			}

			return responseString;

		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(String result) {

			RemoteViews views = new RemoteViews(contextwidget.getPackageName(),
					R.layout.widget);

			// Null or "???" both mean the state could not be read.
			if ((result == null) || (result.equalsIgnoreCase("???"))) {
				Log.d(WidgetActivity.TAG,
						"Widget : detection unknown or unsupported!");
				views.setImageViewResource(R.id.imageWidget,
						R.drawable.widget_unknown);
			} else {
				if (result.equalsIgnoreCase("OUI")) {
					Log.d(WidgetActivity.TAG, "Widget : detection ON");
					views.setImageViewResource(R.id.imageWidget,
							R.drawable.widget_on);
				} else if (result.equalsIgnoreCase("NON")) {
					Log.d(WidgetActivity.TAG, "Widget : detection OFF");
					views.setImageViewResource(R.id.imageWidget,
							R.drawable.widget_off);
				} else {
					Log.d(WidgetActivity.TAG, "Widget : detection unknown!");
					views.setImageViewResource(R.id.imageWidget,
							R.drawable.widget_unknown);
				}

			}

			// Pushes only the icon change through the static manager, using the static id current
			// at this moment.
			awm.updateAppWidget(appWidgetId, views);
		}
	}
}
