/*
 * Drives the app's main camera screen. It loads the stored cams through CamSqlLite, makes one of
 * them current and builds a CameraManager for that cam's type. It then shows one of three things:
 * an MJPEG view, the video view owned by FoscamHdCameraManager, or a snapshot image refreshed on a
 * timer. The lifecycle sets the order: onCreate prepares folders and calls FSApi.Init, onResume
 * replaces the whole layout and reselects a cam through set_cam_used, and onPause and onDestroy
 * tear streams down through stopvv. set_cam_used fills the shared used_* fields and calls
 * selectCameraManager, which rebuilds the video area, the portrait cam list and the button
 * listeners before creating the manager. Buttons, long presses, the menu and cam rows forward
 * commands to camManager, logging its UnsupportedCamAction and UnavailableCamException instead of
 * rethrowing them.
 */
package com.dorsavex.MyCams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavex.MyCams.Autosnap.Autosnap;
import com.dorsavex.MyCams.MjpegView.MjpegInputStream;
import com.dorsavex.MyCams.MjpegView.MjpegView;
import com.dorsavex.MyCams.application.AbstractMpegCamReader;
import com.dorsavex.MyCams.application.CameraManager;
import com.dorsavex.MyCams.application.FoscamHdCameraManager;
import com.dorsavex.MyCams.application.HedenCameraManager;
import com.dorsavex.MyCams.config.CreateCam;
import com.dorsavex.MyCams.config.EditCam;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamRemovalException;
import com.dorsavex.MyCams.exception.InvalidCamException;
import com.dorsavex.MyCams.exception.UnavailableCamException;
import com.dorsavex.MyCams.exception.UnsupportedCamAction;
import com.dorsavex.MyCams.filemngt.FileChooser;
import com.dorsavex.MyCams.filemngt.XmlFileMngt;
import com.dorsavex.MyCams.gallery.SnapViewer;
import com.dorsavex.MyCams.logs.EditLogs;
import com.dorsavex.MyCams.multicams.MultiCams;
import com.dorsavex.MyCams.vo.Cam;
import com.dorsavex.MyCams.widget.WidgetActivity;
import com.jallevan.sdk.FSApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "ShowToast", "ShowToast" })
public class MainActivity extends Activity implements OnClickListener, OnLongClickListener  {

	// MJPEG view used for HEDEN and FOSCAM cam types. setSpecificContentView creates a fresh one
	// each time such a cam is selected, and stopvv stops its playback and sets it back to null, so
	// it may be null between those calls.
	private MjpegView mv;
	private MjpegInputStream mis;
	// Static, so it is shared across instances of this activity. onResume assigns it from
	// camManager.getMpegCamReader() only for a non-FOSCAM_HD cam without forced snapshots, and
	// only while camAccessible is true.
	public static AbstractMpegCamReader readMjpegTask;

	static final String PACKAGE_VPLAYER = "me.abitno.vplayer.t";

	// Request codes passed to startActivityForResult; onActivityResult tells the MultiCams result
	// and the FileChooser result apart by these values.
	private static final int REQUEST_MULTICAMS = 150;
	private static final int REQUEST_PATH = 1;

	// View id offsets for the cams list rows
	private static final int LIST_CAMS = 100;
	// Each cam row's child views get the id camIndex plus one of these offsets, so views can later
	// be found by index. For example, the cam at index 2 gets row id 102, edit 1002, name 2002,
	// radio 3002 and delete 4002. razSelectedCam and setSelectedCam rely on the SEL offset to
	// reach each radio image.
	private static final int EDIT_INDEX_OFFSET = 1000;
	private static final int NAME_INDEX_OFFSET = 2000;
	private static final int SEL_INDEX_OFFSET = 3000;
	private static final int DELETE_INDEX_OFFSET = 4000;
	
	private Bundle savedInstanceState;

	// DB
	public List<Cam> allcams = null;
	// Cam shown on screen. onResume sets it to a placeholder named "Default" when the database
	// holds no cams, and sets it back to null once the placeholder screen is drawn, so the next
	// resume looks for a stored cam again.
	public Cam used_camera;
	// Chosen by selectCameraManager from the cam type. FOSCAM and HEDEN both get a
	// HedenCameraManager. It keeps its previous value when the type matches none of the three
	// branches or when the constructor throws InvalidCamException.
	public CameraManager camManager;

	// Connection and control values copied from used_camera by set_cam_used. They are reset to
	// empty strings or defaults first, so a "Default" or null cam leaves them in that reset state.
	public String used_cam_name = null;

	public String used_url = null;
	public String used_port = null;
	public String used_login = null;
	public String used_pwd = null;
	// Step sizes handed to camLeft, camRight, camUp and camDown: onClick uses the short one and
	// onLongClick the long one. They fall back to 10 and 30 when the stored cam value is not
	// positive.
	public int used_short_click = DEFAULT_SHORT_STEP;
	public int used_long_click = DEFAULT_LONG_STEP;
	private boolean used_autosnapshot = false;
	// Held in milliseconds, while the cam stores seconds: set_cam_used multiplies by 1000, so a
	// stored 7 becomes 7000. runAutoSnapshot uses it as the delay before the first snapshot only.
	private int used_snap_refresh_rate = DEFAULTSNAPSHOTDELAY;
	private boolean used_autosnap_mode = false;
	
	// The period string "Nothing" means no automatic snapshot schedule. set_cam_used sets the
	// auto-snap button icon from this value.
	private String used_autosnap_period = "Nothing";
	private String used_autosnap_hour = null;

	static final int DEFAULT_LONG_STEP = 30;
	static final int DEFAULT_SHORT_STEP = 10;

	public static final int SNAPSHOTHOURLY = 30000;
	public static final int SNAPSHOTDAILY = 300000;
	public static final int SNAPSHOTMONTHLY = 7200000;
	public static final int SNAPSHOTYEARLY = 86400000;
	// Fallback snapshot delay in milliseconds. When a cam's stored rate is not positive,
	// set_cam_used writes 5000 / 1000 = 5 seconds back onto the in-memory cam.
	public static final int DEFAULTSNAPSHOTDELAY = 5000;

	// Motion Detection
	public static final String DETECTION_ON = "ON";
	// Detection states are kept as the tag of the imageDetection view. getDetection_tag reads the
	// tag back, so the view, not this field, holds the current state.
	public static final String DETECTION_OFF = "OFF";
	public static final String DETECTION_UNKNOWN = "UNKNOWN";

	// Mirrors the tag last written by setDetection_tag, and is refreshed from the view by
	// getDetection_tag.
	public String detection_tag = null;

	// Set Detection
	public static final String SET_DETECTION_ON = "1";
	public static final String SET_DETECTION_OFF = "0";

	public static final String MODE_IN = "MODE_IN";
	public static final String MODE_OUT = "MODE_OUT";
	public static final String MODE_UNKNOWN = "MODE_UNKNOWN";

	// Starts as MODE_UNKNOWN; within the shown code it is only read through getCamMode_tag.
	public String camMode_tag = MODE_UNKNOWN;

	// IR Cut
	public String ir_status_tag = null;

	// Snapshot
	protected String autoSnapMode;

	protected int autoSnapDelay;

	@SuppressWarnings("unused")
	private PendingIntent pendingIntent;

	public static final String TAG = "MY_CAMS";
	public boolean registered = false;

	// Set by the first back press and cleared by a Runnable 2000 ms later, so only a second press
	// inside that window leaves the activity.
	private boolean doubleBackToExitPressedOnce = false;

	// True once startPlayback has been called on the current mv. The name click handler checks it
	// so playback starts once per view, and stopvv clears it when it drops mv.
	private boolean mvStarted = false;

	// Set to "moving" at the start of every click or long click, then overwritten with "ON" or
	// "OFF" when detection is toggled.
	public String request_action = null;

	public ImageView loading = null;

	public FrameLayout framevideo = null;

	public int video_height = 0;

	SharedPreferences sharedpreferences = null;

	private int numberOfCameras = 0;

	// AsyncTasks registered through setListMpegCamReader; the list only grows in the shown code.
	private List<AsyncTask> listMpegCamReader = new ArrayList<AsyncTask>();

	// Handler and Runnable of the running auto-snapshot loop. set_cam_used removes the pending
	// Runnable from this handler before switching cams.
	private Handler handler = null;

	private Runnable runAutoSnap = null;

	public RelativeLayout loadingRL = null;

	public RelativeLayout rlLoading = null;
	public RelativeLayout rlNoData = null;
	public RelativeLayout rlSnapshot = null;

	// Radio images of the cam rows, appended by addCamInLayout in creation order. The name click
	// handler indexes it by camIndex.
	public List<ImageView> listSelectCam = new ArrayList<ImageView>();
	// Static list of live instances: onCreate adds the activity and onDestroy removes it.
	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	private String MessageDataUsedSinceBoot = null;
	// App traffic in bytes at onCreate, the baseline that onResume subtracts to report data used
	// since then.
	private Long dataUsedSinceBootatOnCreate;
	private boolean isWifi = false;

	// Set to true whenever a cam name is tapped and read after set_cam_used. While false, no MJPEG
	// reader is requested and the not-accessible message is shown.
	private boolean camAccessible = true;

	// Video width divided by height. selectCameraManager and the MJPEG setup set it to 4/3, and
	// setVideoRatio, onConfigurationChanged and setSpecificContentView size the video area from
	// it.
	public float videoRatio = 1.333333F;

	private boolean isVVStarted = false;
	private boolean isVideoStreamStarted = false;

	public MjpegView getMv() {
		return mv;
	}

	public void setMv(MjpegView mv) {
		this.mv = mv;
	}

	public MjpegInputStream getMis() {
		return mis;
	}

	public void setMis(MjpegInputStream mis) {
		this.mis = mis;
	}

	public SharedPreferences getSharedpreferences() {
		return sharedpreferences;
	}

	// Reads the state from the imageDetection view's tag, so the result is whatever
	// setDetection_tag last stored there, or null if it was never set.
	public String getDetection_tag() {
		ImageView detectionState = (ImageView) findViewById(R.id.imageDetection);
		this.detection_tag = (String) detectionState.getTag();
		return detection_tag;

	}
	
	// Shows or hides the no-data panel and puts message in its text view. Callers pass View.GONE
	// with an empty string to clear it.
	public void setNodata(int visibility, String message){
		TextView tv = (TextView) findViewById(R.id.IVNoData);
		tv.setText(message);
		findViewById(R.id.RLNoData).setVisibility(visibility);
	}
	
	public void setRlSnapshot(int visibility){
		findViewById(R.id.RLsnapshot).setVisibility(visibility);
	}

	// Stores the state as the view tag and picks the icon. Comparison ignores case, and any value
	// other than ON or OFF gets the unknown icon. The argument must not be null, because
	// equalsIgnoreCase is called on it.
	public void setDetection_tag(String detection_tag) {
		ImageView detectionState = (ImageView) findViewById(R.id.imageDetection);
		detectionState.setTag(detection_tag);
		this.detection_tag = detection_tag;
		if (detection_tag.equalsIgnoreCase(DETECTION_ON)) {
			detectionState.setImageResource(R.drawable.ic_detection_on);
			getString(R.string.detection_active);

		} else if (detection_tag.equalsIgnoreCase(DETECTION_OFF)) {
			detectionState.setImageResource(R.drawable.ic_detection_off);
			getString(R.string.detection_inactive);
		} else {
			detectionState.setImageResource(R.drawable.ic_detection_unknown);

			String error = " Http error : ";

			if (camManager!=null && camManager.getHttpErrorMessage()!=null){
				error = error+camManager.getHttpErrorMessage();
			}
		}

	}

	public String getCamMode_tag() {
		return camMode_tag;
	}

	public String getRequest_action() {
		return request_action;
	}

	public void setRequest_action(String request_action) {
		this.request_action = request_action;
	}

	public int getNumberOfCameras() {
		return numberOfCameras;
	}

	public String getUsed_url() {
		return used_url;
	}

	public void setUsed_url(String used_url) {
		this.used_url = used_url;
	}

	public String getUsed_port() {
		return used_port;
	}
	
	public String getUsed_login() {
		return used_login;
	}

	public String getUsed_pwd() {
		return used_pwd;
	}

	// Sets up state that outlives single cams: the instance list, the shared preferences, the
	// traffic baseline, the tmp and Snapshots folders on external storage, and the FSApi library.
	// FSApi.Uninit in onDestroy pairs with the Init here.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		sharedpreferences = getSharedPreferences("MyCamsPrefs",
				Context.MODE_PRIVATE);
		
		// Both orientations load the same layout; landscape also hides the action bar to leave
		// more room for video.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.activity_main_foscam);
		} else {
			setContentView(R.layout.activity_main_foscam);
			getActionBar().hide();
		}

		this.savedInstanceState = savedInstanceState;
		rlLoading = (RelativeLayout) findViewById(R.id.loadingPanel);
		rlNoData = (RelativeLayout) findViewById(R.id.RLNoData);
		rlSnapshot = (RelativeLayout) findViewById(R.id.RLsnapshot);
		// Baseline for the data-usage toast; onResume retakes it if it is still 0.
		dataUsedSinceBootatOnCreate = getDataTraffic();
		// mkdirs creates missing parent folders too, so MyCams is created along with tmp.
		File f = new File(Environment.getExternalStorageDirectory()+"/MyCams/tmp");
		if(!f.exists()) {
			f.mkdirs();
		}

		File f1 = new File(Environment.getExternalStorageDirectory()+"/MyCams/Snapshots");
		if(!f1.exists()) {
			f1.mkdirs();
		}
		
		setNodata(View.GONE,"");
		setRlSnapshot(View.GONE);
		FSApi.Init();
		Log.d(TAG,"MainActivity onCreate()  : FSApi.Init()");
	}
	
	// Only the cam name is saved; onRestoreInstanceState reloads the full cam from the database by
	// that name.
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (used_camera!=null){
			savedInstanceState.putString("lastCamUsed", used_camera.getName());
		}
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	// Reloads the cam list and the cam named in the bundle, then applies it through set_cam_used,
	// which rebuilds the video area and the manager.
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	   super.onRestoreInstanceState(savedInstanceState);
		String lastcam = savedInstanceState.getString("lastCamUsed");
		CamSqlLite csl = new CamSqlLite(this);
		allcams = csl.getAllCams();
		used_camera = new Cam(lastcam);
		used_camera = csl.getCamByName(used_camera);
		set_cam_used(used_camera);
	}

	// The first press only arms a two-second window and shows a toast. A second press inside it
	// stops streams and audio through stopvv and finishes the activity.
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
		    super.onBackPressed();
		    stopvv();
		    finish();
		    return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.click_twice_back_tp_exit), Toast.LENGTH_SHORT).show();

		// The delayed Runnable disarms the window, so a press after 2000 ms is treated as a first
		// press again.
		new Handler().postDelayed(new Runnable() {

		    @Override
		    public void run() {
		        doubleBackToExitPressedOnce=false;                       
		    }
		}, 2000);
	}

	// Makes cam the current cam. The passed object only needs a name, because the full record is
	// reloaded by name with getCamByName. Fields are reset first, so a null cam or one named
	// "Default" leaves every used_* value at its default and leaves camManager unchanged. Steps
	// and the snapshot rate that are not positive keep their defaults, and the defaults are
	// written back onto used_camera in memory. For example, a stored short step of 0 gives
	// used_short_click 10 and sets the cam's short step to 10.
	public void set_cam_used(Cam cam) {
		Log.d(TAG, "set_cam_used()");
		// Reset before loading so nothing from the previous cam remains when the new one lacks a
		// value.
		used_cam_name = "";
		used_url = "";
		used_port = "";
		used_login = "";
		used_pwd = "";
		used_short_click = DEFAULT_SHORT_STEP;
		used_long_click = DEFAULT_LONG_STEP;
		used_autosnapshot = false;
		used_snap_refresh_rate = DEFAULTSNAPSHOTDELAY;
		used_autosnap_mode = false;
		used_autosnap_period = "Nothing";
		used_autosnap_hour = "12:00";
		setNodata(View.GONE,"");
		setRlSnapshot(View.GONE);
		// Cancels a pending snapshot Runnable of the previous cam so it cannot take snapshots
		// while a new cam is shown.
		if (handler!=null && runAutoSnap!=null){
			handler.removeCallbacks(runAutoSnap);
		}


		// The name comparison ignores case, so a cam named "default" is also treated as the
		// placeholder.
		if (cam!=null && !cam.getName().toString().equalsIgnoreCase("Default")){
			CamSqlLite csl = new CamSqlLite(this);
			used_camera = csl.getCamByName(cam);
			
			used_cam_name = used_camera.getName();
			used_url = used_camera.getIp();
			used_port = String.valueOf(used_camera.getPort());
			used_login = used_camera.getLogin();
			used_pwd = used_camera.getPassword();
			// A value of 0 or less counts as unset: the default is kept and stored back on the
			// cam.
			if (used_camera.getShortStep()>0){
				used_short_click = used_camera.getShortStep();
			}else{used_camera.setShortStep(DEFAULT_SHORT_STEP);}
			if (used_camera.getLongStep()>0){
				used_long_click = used_camera.getLongStep();
			}else{used_camera.setLongStep(DEFAULT_LONG_STEP);}
			used_autosnapshot = used_camera.isForceSnapshot();
			// Seconds to milliseconds; for example, a rate of 3 gives 3000 ms.
			if (used_camera.getSnapshotRefreshRate()>0){
				used_snap_refresh_rate = used_camera.getSnapshotRefreshRate()*1000;
			}else{used_camera.setSnapshotRefreshRate(DEFAULTSNAPSHOTDELAY / 1000);}
			used_autosnap_mode = used_camera.isAutoSnapshot();
			// A null period becomes "Nothing" on the cam and leaves used_autosnap_period at its
			// reset value.
			if (used_camera.getPeriodSnapshot()!=null){used_autosnap_period = used_camera.getPeriodSnapshot();}else{used_camera.setPeriodSnapshot("Nothing");}
			used_autosnap_hour = used_camera.getYearlyHour();
			
			// Must run after the used_* fields are filled. It rebuilds the content area and
			// buttons, then constructs the manager from used_camera.
			selectCameraManager();

			// Needs btnAutoSnap, which the selectCameraManager call above has just looked up
			// through initButtons.
			if(used_autosnap_period.toString().equalsIgnoreCase("Nothing")){
				setAutosnapRunning(false);
			}else{
				setAutosnapRunning(true);
			}
		}

	}

	// Returns false when neither type is connected, including when a state is neither CONNECTED
	// nor DISCONNECTED.
	public final boolean isInternetOn() {
		// Wi-Fi is checked before mobile data. Each call sets isWifi, and every call on mobile
		// data shows the data warning toast. A network type the device lacks has no info (null).
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ==

				NetworkInfo.State.CONNECTED) {
			isWifi=true;
			return true;
		} else if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.getState() == NetworkInfo.State.CONNECTED) {
			isWifi=false;
			Toast.makeText(this, getString(R.string.toast_warn_data_not_wifi), Toast.LENGTH_LONG).show();
			return true;
		} else if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState() == NetworkInfo.State.DISCONNECTED
				|| connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.getState() == NetworkInfo.State.DISCONNECTED) {
			return false;
		}
		return false;
	}

	// Dispatches clicks by view id to camManager commands. Every command catches
	// UnsupportedCamAction and UnavailableCamException and only logs them, so a failed command
	// leaves the screen unchanged. Gallery, logs and auto-snap read used_camera's name, so they
	// need a current cam.
	public void onClick(View src) {

		// Set for every click, not only for direction buttons.
		request_action = "moving";

		// Home-screen widget views; only the detection branch pushes them to AppWidgetManager.
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.widget);
		ComponentName thisWidget = new ComponentName(this, WidgetActivity.class);

		switch (src.getId()) {
		case R.id.buttonLeft:
			Log.d(TAG, "onClick: LEFT");
			try {
				camManager.camLeft(used_short_click);
			} catch (UnsupportedCamAction e1) {
				Log.d(TAG, "Move Left : UnsupportedCamAction "+e1.getMessage());
				e1.printStackTrace();
			} catch (UnavailableCamException e1) {
				Log.d(TAG, "Move Left : UnavailableCamException "+e1.getMessage());
				e1.printStackTrace();
			}
			break;
		case R.id.buttonRight:
			Log.d(TAG, "onClick: RIGHT");
			try {
				camManager.camRight(used_short_click);
			} catch (UnsupportedCamAction e2) {
				Log.d(TAG, "Move Right : UnsupportedCamAction "+e2.getMessage());
				e2.printStackTrace();
			} catch (UnavailableCamException e2) {
				Log.d(TAG, "Move Right : UnavailableCamException "+e2.getMessage());
				e2.printStackTrace();
			}
			break;
		case R.id.buttonUp:
			Log.d(TAG, "onClick: UP");
			try {
				camManager.camUp(used_short_click);
			} catch (UnsupportedCamAction e1) {
				Log.d(TAG, "Move Up : UnsupportedCamAction "+e1.getMessage());
				e1.printStackTrace();
			} catch (UnavailableCamException e1) {
				Log.d(TAG, "Move Up : UnavailableCamException "+e1.getMessage());
				e1.printStackTrace();
			}
			break;
		case R.id.buttonDown:
			Log.d(TAG, "onClick: DOWN");
			try {
				camManager.camDown(used_short_click);
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "Move Down : UnsupportedCamAction "+e.getMessage());
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "Move Down : UnavailableCamException "+e.getMessage());
				e.printStackTrace();
			}
			break;
		case R.id.detection:
			Log.d(TAG, "onClick: Detection");
			// The detection state comes from the view tag. Only exact ON or OFF values, ignoring
			// case, toggle it; anything else means the state is unknown.
			MainActivity callingActivity = getActivity();
			String detect = callingActivity.getDetection_tag();

			// The widget image is updated inside the try, after the command, so a thrown exception
			// leaves the widget as it was. request_action is set either way.
			if (DETECTION_OFF.equalsIgnoreCase(detect)) {
				Log.d(TAG, "onClick: Set Detection ON");
				try {
					camManager.detectionOn();
					remoteViews.setImageViewResource(R.id.imageWidget,
							R.drawable.widget_on);
					AppWidgetManager.getInstance(this).updateAppWidget(
							thisWidget, remoteViews);
				} catch (UnsupportedCamAction e) {
					Log.d(TAG, "Set Detection ON : UnsupportedCamAction : " + e);
					e.printStackTrace();
				} catch (UnavailableCamException e) {
					Log.d(TAG, "Set Detection ON : UnavailableCamException : + e");
					e.printStackTrace();
				}
				callingActivity.setRequest_action("ON");
			} else if (DETECTION_ON.equalsIgnoreCase(detect)) {
				Log.d(TAG, "onClick: Set Detection OFF");
				try {
					camManager.detectionOff();
					remoteViews.setImageViewResource(R.id.imageWidget,
							R.drawable.widget_off);
					AppWidgetManager.getInstance(this).updateAppWidget(
							thisWidget, remoteViews);
				} catch (UnsupportedCamAction e) {
					Log.d(TAG, "Set Detection OFF : UnsupportedCamAction : " + e);
					e.printStackTrace();
				} catch (UnavailableCamException e) {
					Log.d(TAG, "Set Detection OFF : UnavailableCamException : + e");
					e.printStackTrace();
				}
				callingActivity.setRequest_action("OFF");
			} else {
				// With an unknown state the method returns here, skipping the status query below.
				Toast.makeText(callingActivity,
						getResources().getString(R.string.toast_no_connection),
						Toast.LENGTH_SHORT).show();
				Log.d(TAG, "onClick: Set Detection - no connection");
				return;
			}
			// Re-queries the cam after the toggle so the manager can report the new detection
			// state.
			try {
				camManager.getCamDetectionStatus();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "Set Detection OFF : UnsupportedCamAction : " + e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "Set Detection OFF : UnavailableCamException : + e");
				e.printStackTrace();
			}
			break;
		case R.id.snapshot:
			Log.d(TAG, "onClick: Snapshot");
			try {
				camManager.takeSnapshot();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "Snapshot : UnsupportedCamAction : " + e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "Snapshot : UnavailableCamException : + e");
				e.printStackTrace();
			}
			break;
		case R.id.audio:
			// The icon and isAudioOn flip before the manager call, so they change even when
			// startAudio or stopAudio throws.
			if (isAudioOn == false) {
				Log.d(TAG, "onClick: Audio ON");
				setAudio(true);
				try {
					camManager.startAudio();
				} catch (UnsupportedCamAction e) {
					Log.d(TAG, "R.id.menu_mode_out : UnsupportedCamAction -> "
							+ e);
					e.printStackTrace();
				} catch (UnavailableCamException e) {
					Log.d(TAG,
							"R.id.menu_mode_out : UnavailableCamException -> "
									+ e);
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "onClick: Audio OFF");
				setAudio(false);
				try {
					camManager.stopAudio();
				} catch (UnsupportedCamAction e) {
					Log.d(TAG, "R.id.menu_mode_out : UnsupportedCamAction -> "
							+ e);
					e.printStackTrace();
				} catch (UnavailableCamException e) {
					Log.d(TAG,
							"R.id.menu_mode_out : UnavailableCamException -> "
									+ e);
					e.printStackTrace();
				}
			}
			break;
		case R.id.gallery:
			Log.d(TAG, "onClick: Gallery");
			// FLAG_ACTIVITY_NEW_TASK starts the gallery in a new task. The cam name goes in the
			// "camgallery" extra.
			Intent intentGal = new Intent(this, SnapViewer.class);
			intentGal.putExtra("camgallery", used_camera.getName());
			intentGal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentGal);
			break;
		case R.id.auto_snap:
			Log.d(TAG, "onClick: AutoSnap");
			final CamSqlLite csl = new CamSqlLite(this);
			// A period other than "Nothing" means a schedule is active, so the button offers to
			// stop it. Otherwise it opens the Autosnap activity to set one up.
			if (!used_camera.getPeriodSnapshot().toString().equalsIgnoreCase("Nothing")){
				
			// Confirmation Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				
				builder.setTitle(getResources().getString(R.string.autosnap_confirm_stop_title));

				// The message is built from the stored period ("Hourly", "Daily", "Monthly" or
				// "Yearly", ignoring case) and the cam's yearly hour. An unrecognised period adds
				// no period text.
				String msg = getResources().getString(R.string.autosnap_confirm_stop_message);
				if (used_camera.getPeriodSnapshot().equalsIgnoreCase("Hourly")) {
					msg += " "+getResources().getString(R.string.autosnap_hourly);
				}else if (used_camera.getPeriodSnapshot().equalsIgnoreCase("Daily")) {
					msg += " "+getResources().getString(R.string.autosnap_daily);
				}else if (used_camera.getPeriodSnapshot().equalsIgnoreCase("Monthly")) {
					msg += " "+getResources().getString(R.string.autosnap_monthly);
				}else if (used_camera.getPeriodSnapshot().equalsIgnoreCase("Yearly")) {
					msg += " "+getResources().getString(R.string.autosnap_yearly);
				}
				msg += " "+getResources().getString(R.string.autosnap_started_at)+" "+used_camera.getYearlyHour()+" ?";
				builder.setMessage(msg);
				

				// Confirming clears the schedule on the cam and persists it with updateCam. The
				// icon is reset even if the update throws, because setAutosnapRunning is called
				// after the catch.
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						 try {
							 used_camera.setAutoSnapshot(false);
							 used_camera.setPeriodSnapshot("Nothing");
							 csl.updateCam(used_camera);
						} catch (Exception e) {
							Log.d(TAG, "Stoping autosnapshot Exception -> "+e);
							e.printStackTrace();
						}
	 
						setAutosnapRunning(false);
					}

				});

				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
				
			}else{
				// The icon switches to running as soon as the Autosnap screen opens, before any
				// schedule is saved there.
				Intent intentLog = new Intent(this, Autosnap.class);
				intentLog.putExtra("cam", used_camera.getName());
				intentLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentLog);
				// setAutosnapRunning only changes the button image; scheduling itself is not
				// started here.
				setAutosnapRunning(true);
			}
			break;
		case R.id.ir_on:
			Log.d(TAG, "onClick: IR ON");
			Toast.makeText(this,"IR ON",Toast.LENGTH_SHORT).show();
			try {
				camManager.irCutOn();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "R.id.menu_ircut_on : UnsupportedCamAction -> "+e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "R.id.menu_ircut_on : UnavailableCamException -> "+e);
				e.printStackTrace();
			}
			break;
		case R.id.ir_off:
			Log.d(TAG, "onClick: IR OFF");
			Toast.makeText(this,"IR OFF",Toast.LENGTH_SHORT).show();
			try {
				camManager.irCutOff();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "R.id.menu_ircut_off : UnsupportedCamAction -> "+e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "R.id.menu_ircut_off : UnavailableCamException -> "+e);
				e.printStackTrace();
			}
			break;
		case R.id.mode_in:
			try {
				Log.d(TAG, "onClick: MODE INDOOR");
				Toast.makeText(this,"Mode INDOOR",Toast.LENGTH_SHORT).show();
				camManager.inMode();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "R.id.menu_mode_in : UnsupportedCamAction -> "+e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "R.id.menu_mode_in : UnavailableCamException -> "+e);
				e.printStackTrace();
			}

			break;
		case R.id.mode_out:
			try {
				Log.d(TAG, "onClick: MODE OUTDOOR");
				Toast.makeText(this,"Mode OUTDOOR",Toast.LENGTH_SHORT).show();
				camManager.outMode();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "R.id.menu_mode_out : UnsupportedCamAction -> "+e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "R.id.menu_mode_out : UnavailableCamException -> "+e);
				e.printStackTrace();
			}
			break;
		case R.id.logs:
			Log.d(TAG, "onClick: Logs");
			Intent intentLog = new Intent(this, EditLogs.class);
			intentLog.putExtra("camtoeditlogs", used_camera.getName());
			intentLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentLog);
			break;
		// The four goto buttons pass 1 to 4; goto_position turns them into 0-based preset indexes.
		case R.id.goto1:
			Log.d(TAG, "onClick: Goto 1");
			goto_position(1);
			break;
		case R.id.goto2:
			Log.d(TAG, "onClick: Goto 2");
			goto_position(2);
			break;
		case R.id.goto3:
			Log.d(TAG, "onClick: Goto 3");
			goto_position(3);
			break;
		case R.id.goto4:
			Log.d(TAG, "onClick: Goto 4");
			goto_position(4);
			break;
		case R.id.reboot:
			Log.d(TAG, "onClick: Reboot");
			// Confirmation Dialog
			AlertDialog.Builder builderReboot = new AlertDialog.Builder(MainActivity.this);
			// The reboot command is sent only from the Yes button; No just closes the dialog.
			builderReboot.setTitle(getResources().getString(R.string.confirm_reboot));
			builderReboot.setMessage(getResources().getString(R.string.are_you_sure));

			builderReboot.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						camManager.reboot();
					} catch (UnsupportedCamAction e) {
						Log.d(TAG, "R.id.menu_reboot : UnsupportedCamAction -> "+e);
						e.printStackTrace();
					} catch (UnavailableCamException e) {
						Log.d(TAG, "R.id.menu_reboot : UnavailableCamException -> "+e);
						e.printStackTrace();
					}
				}
			});

			builderReboot.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alertReboot = builderReboot.create();
			alertReboot.show();

			break;
		default:
			break;
		}
	}

	// Long presses on the four direction buttons move by used_long_click instead of
	// used_short_click. Returning true consumes the event, so Android does not also fire onClick
	// for the same press.
	public boolean onLongClick(View src) {

		request_action = "moving";

		RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.widget);
		ComponentName thisWidget = new ComponentName(this, WidgetActivity.class);

		switch (src.getId()) {
		case R.id.buttonLeft:
			Log.d(TAG, "onLongClick: LEFT");
			try {
				camManager.camLeft(used_long_click);
			} catch (UnsupportedCamAction e1) {
				Log.d(TAG, "Long Move Left : UnsupportedCamAction "+e1.getMessage());
				e1.printStackTrace();
			} catch (UnavailableCamException e1) {
				Log.d(TAG, "Long Move Left : UnavailableCamException "+e1.getMessage());
				e1.printStackTrace();
			}
			break;
		case R.id.buttonRight:
			Log.d(TAG, "onLongClick: RIGHT");
			try {
				camManager.camRight(used_long_click);
			} catch (UnsupportedCamAction e2) {
				Log.d(TAG, "Long Move Right : UnsupportedCamAction "+e2.getMessage());
				e2.printStackTrace();
			} catch (UnavailableCamException e2) {
				Log.d(TAG, "Long Move Right : UnavailableCamException "+e2.getMessage());
				e2.printStackTrace();
			}
			break;
		case R.id.buttonUp:
			Log.d(TAG, "onLongClick: UP");
			try {
				camManager.camUp(used_long_click);
			} catch (UnsupportedCamAction e1) {
				Log.d(TAG, "Long Move Up : UnsupportedCamAction "+e1.getMessage());
				e1.printStackTrace();
			} catch (UnavailableCamException e1) {
				Log.d(TAG, "Long Move Up : UnavailableCamException "+e1.getMessage());
				e1.printStackTrace();
			}
			break;
		case R.id.buttonDown:
			Log.d(TAG, "onLongClick: DOWN");
			try {
				camManager.camDown(used_long_click);
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "Long Move Down : UnsupportedCamAction "+e.getMessage());
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.d(TAG, "Long Move Down : UnavailableCamException "+e.getMessage());
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		// Returned for any view id, so every long press is consumed, even ones that match no case.
		return true;
	}

	// Stops audio, the stream and FSApi sessions whenever the activity leaves the foreground;
	// onResume rebuilds them.
	public void onPause() {

		super.onPause();

		stopvv();


	}

	// FSApi is initialised again whenever the activity returns from the stopped state.
	@Override
	protected void onRestart() {
		super.onRestart();
		FSApi.Init();
	}

	// stopvv runs before FSApi.Uninit so streams and logins close while the library is still
	// initialised.
	public void onDestroy() {
		super.onDestroy();
		stopvv();
		FSApi.Uninit();
		activities.remove(this);
	}


	// Rebuilds the screen on every resume. The layout is set again, a cam is chosen in this order:
	// current, preferred, first stored, then a "Default" placeholder. Then one of four displays is
	// started. Without a connection, only the no-data panel and a toast are shown.
	public void onResume() {
		super.onResume();
		
		// Replaces every view, so view references such as the buttons must be fetched again;
		// set_cam_used does that through selectCameraManager.
		setContentView(R.layout.activity_main_foscam);
		
		HorizontalScrollView portraitMenu = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
    	ScrollView landscapeMenu = (ScrollView) findViewById(R.id.verticalScrollView);
    	
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		portraitMenu.setVisibility(View.VISIBLE);
    		landscapeMenu.setVisibility(View.GONE);
		} else {
			getActionBar().hide();
			portraitMenu.setVisibility(View.GONE);
			landscapeMenu.setVisibility(View.VISIBLE);
		}

		// Keeps the screen on while video is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loading_show();
		
		// A baseline of 0 means none was taken yet, so the current total becomes the baseline and
		// the usage below starts at 0.
		if (dataUsedSinceBootatOnCreate==0){
			dataUsedSinceBootatOnCreate=getDataTraffic();
		}
		// Usage is reported in whole mebibytes and only above 1 MiB. For example, 3,500,000 bytes
		// / 1024 / 1024 = 3.34, which truncates to 3; 500,000 bytes keeps the "0 MB" text.
		Long dataUsedSinceBoot = getDataTraffic() - dataUsedSinceBootatOnCreate;
		MessageDataUsedSinceBoot = "Mobile data used since boot : 0 MB";
		if (dataUsedSinceBoot>1024*1024){
			int intDataUsed = (int) (dataUsedSinceBoot / 1024/ 1024) ;
			MessageDataUsedSinceBoot = "Mobile data used since boot : "+String.valueOf(intDataUsed)+" Mo";
		}
		
		// isInternetOn also sets isWifi, which decides further down whether the data-usage toast
		// is shown.
		if (isInternetOn()) {
			findViewById(R.id.RLNoData).setVisibility(View.GONE);
			findViewById(R.id.RLsnapshot).setVisibility(View.GONE);
			findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
			// The cam list is reloaded on each resume, so cams added or imported in other screens
			// appear here.
			CamSqlLite csl = new CamSqlLite(this);
			allcams = csl.getAllCams();
			
			// used_camera survives pause and resume, so the cam last shown is kept; after the
			// placeholder screen it is null and the preferred cam is tried.
			if (used_camera!=null){
				set_cam_used(used_camera);
			}else if(csl.getPreferedCam()!=null){
				set_cam_used(csl.getPreferedCam());
			}else if(allcams.size()>0){
				set_cam_used(allcams.get(0));
			}else{
				// Placeholder cam of HEDEN type with an empty login. Its name "Default" makes
				// set_cam_used skip the database and the manager, and it sends the first branch
				// below.
				used_camera = new Cam();
				used_camera.setType(Cam.SupportedCamTypes.HEDEN.name());
				used_camera.setName("Default");
				used_camera.setIp("trackfield.webcam.oregonstate.edu/axis-cgi/mjpg/video.cgi");
				used_camera.setLogin("");
				used_camera.setPassword("");
				used_camera.setPeriodSnapshot("Nothing");
				set_cam_used(used_camera);
			}

			String URL = "";

			if (!used_port.equalsIgnoreCase("")){
				URL = used_url + ":" + used_port +
						"/videostream.cgi?user="
						+ used_login + "&pwd="
						+ used_pwd;
			}
			try {
				// Placeholder branch: an empty MJPEG view fills CameraView, the list and menu are
				// drawn, and the user is asked to create a cam. used_camera is then nulled.
				if (used_camera.getName().equalsIgnoreCase("Default")){
					mv = new MjpegView(this);
					RelativeLayout RLmv = (RelativeLayout) findViewById(R.id.CameraView);
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					getActivity().videoRatio = (float) 4/3;
					int width = display.getWidth();
					int height = (int) ((width/getActivity().videoRatio));
				
					if (height > display.getHeight()){
						height = display.getHeight();
						width = (int) ((height*getActivity().videoRatio));
					}
				
					try {
						RLmv.addView(mv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					} catch (Exception e) {
						Log.d(TAG, "RelativeLayout RLmv Exception : "+e.getMessage());
						return;
					}
					setVideoRatio();
					setMenuCam();
					loading_hide();
					setNodata(View.VISIBLE,"Create a new cam by clicking on + icon in header");
					
					// Cleared so the next resume searches the database instead of reusing the
					// placeholder.
					used_camera = null;
				}else if(used_autosnapshot == false && !used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name())){
					// Live MJPEG branch for HEDEN and FOSCAM types; mv was created by
					// setSpecificContentView during set_cam_used.
					setNodata(View.GONE, "");
					setRlSnapshot(View.GONE);
					mv.setVisibility(View.VISIBLE);
					
					// As when a cam is tapped, an inaccessible cam gets no stream, so its reader's
					// failure cannot replace the not-accessible message below.
					if (camAccessible) readMjpegTask  = camManager.getMpegCamReader();
				}else if (used_autosnapshot == false && used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name())){
					// FOSCAM_HD branch: the MJPEG view is hidden and the CameraView container is
					// shown for the manager's video view.
					setNodata(View.GONE, "");
					setRlSnapshot(View.GONE);
					if (mv!=null){
						mv.setVisibility(View.GONE);
					}
					RLvv = (RelativeLayout) findViewById(R.id.CameraView);
					RLvv.setVisibility(View.VISIBLE);
				}else{
					// Forced-snapshot branch. The cam's last snapshot file is deleted first, so
					// the loop only shows images taken after this resume.
					String path = Environment.getExternalStorageDirectory().toString();
					File imgFile = new File(path
							+ "/MyCams/Snapshots/Snapshot_"
							+ used_cam_name + "_last.jpg");
					if (imgFile.exists()){
						imgFile.delete();
					}
					
					setRlSnapshot(View.VISIBLE);
					loading_hide();
					runAutoSnapshot(true);
				}
			} catch (UnsupportedCamAction e) {
				Log.e(TAG, "onResume UnsupportedCamAction : "+e);
				e.printStackTrace();
			} catch (UnavailableCamException e) {
				Log.e(TAG, "onResume UnavailableCamException : "+e);
				e.printStackTrace();
			}
			// Checked after the branches, so an inaccessible cam ends with the not-accessible
			// message in every branch.
			if (!camAccessible){
				setNodata(View.VISIBLE,getString(R.string.cam_non_accessible));
				loading_hide();
			}
			// isWifi was set by the isInternetOn call above; on mobile data the usage toast is
			// shown.
			if (!isWifi){
				Toast.makeText(this, MessageDataUsedSinceBoot, Toast.LENGTH_LONG).show();
			}
			Log.d(TAG,MessageDataUsedSinceBoot);
		} else {
			Log.d(TAG,"No internet connection");
			loading_hide();
			setNodata(View.VISIBLE,getString(R.string.toast_no_connection));
			Toast.makeText(this,
					getString(R.string.toast_no_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

	// Re-lays out the screen for the new orientation. Portrait stacks views vertically and shows
	// the action bar and cam list. Landscape is full screen and horizontal with no list. A
	// FOSCAM_HD video view is removed and re-added at a new size; any other case, including no
	// current cam, resizes mv. setVideoRatio then sizes the container.
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		LinearLayout LLMain = (LinearLayout) findViewById(R.id.activity_main);
		LinearLayout LLCVC = (LinearLayout) findViewById(R.id.CameraViewContainer);
		RelativeLayout cameraFoscamView  = (RelativeLayout) findViewById(R.id.RLCameraFoscamView);
		RelativeLayout RLCV  = (RelativeLayout) findViewById(R.id.CameraView);
		RelativeLayout noDataLayout  = (RelativeLayout) findViewById(R.id.RLNoData);
		RelativeLayout snapshotLayout  = (RelativeLayout) findViewById(R.id.RLsnapshot);
		
		View sepMenu = (View) findViewById(R.id.sepMenu);
		View sepCamsList = (View) findViewById(R.id.sepCamsList);
		
    	Display display = getWindowManager().getDefaultDisplay();
		
		int width = -1;
    	int height = -1;
    	
    	// Screen size from the new configuration, converted from dp to pixels by dpToPx.
    	width = dpToPx(newConfig.screenWidthDp);
    	height = dpToPx(newConfig.screenHeightDp);
    	
		// The action bar and separators are shown only in portrait; the landscape branch hides
		// them.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getActionBar().show();
			
			sepMenu.setVisibility(View.VISIBLE);
			sepCamsList.setVisibility(View.VISIBLE);
	    	
	    	// Guards against a height larger than the display.
	    	if (height > display.getHeight()){
	    		height = (int) ((display.getHeight()*videoRatio));
	    	}
	    	
	    	// True only for FOSCAM_HD and any other type that is neither HEDEN nor FOSCAM; only
	    	// FOSCAM_HD has work inside.
	    	if (used_camera != null && !used_camera.getType().equals(Cam.SupportedCamTypes.HEDEN.name()) && !used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM.name())){
				if (used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name())){
					RLCV.removeAllViews();
					
					width = display.getWidth();
					height = (int) ((width/videoRatio));

					((FoscamHdCameraManager) camManager).getVv().setVVMetric(width, height);
					
					RLCV.addView(((FoscamHdCameraManager) camManager).getVv(), width, height);
					((FoscamHdCameraManager) camManager).getVv().setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
			}else{
				// SIZE_BEST_FIT in portrait, against SIZE_FULLSCREEN in the landscape branch.
				mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
				mv.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			
	    	// Lays the window out in the whole screen; landscape uses FLAG_FULLSCREEN instead.
	    	getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
	                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	        LLMain.setLayoutParams(params1);
	        LLMain.setOrientation(LinearLayout.VERTICAL);
	        
	        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
	        		android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	        LLCVC.setLayoutParams(params2);
	        LLCVC.setOrientation(LinearLayout.VERTICAL);
	        
	        setMenuCam();

			setSelectedCam();
		}else{
		    	
			// Landscape hides the status bar to give the video the full height.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Keeps the width inside the display and derives the height from videoRatio; for
			// example, 1920 / (4/3) = 1440.
			if (width > display.getWidth()){
				width = display.getWidth();
				height = (int) (width/videoRatio);
			}
			
			sepMenu.setVisibility(View.GONE);
			sepCamsList.setVisibility(View.GONE);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
	                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	        LLMain.setLayoutParams(params1);
	        LLMain.setOrientation(LinearLayout.HORIZONTAL);
	        
	        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
	        		android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	        		android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	        LLCVC.setLayoutParams(params2);
	        LLCVC.setOrientation(LinearLayout.HORIZONTAL);
			
			RelativeLayout.LayoutParams paramsR = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			getActionBar().hide();
			
			// Same type test as in portrait: only FOSCAM_HD re-adds its video view, other types
			// resize mv.
			if (used_camera != null && !used_camera.getType().equals(Cam.SupportedCamTypes.HEDEN.name()) && !used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM.name())){
				if (used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name())){
					
					RLCV.removeAllViews();
					
					// Landscape sizes from the full height. With 1080 px and a 4/3 ratio, the
					// width is 1080 × 4/3 = 1440.
					height = display.getHeight();
			    	width = (int) ((height*videoRatio));

			    	((FoscamHdCameraManager) camManager).getVv().setVVMetric(width, height);
					
					RLCV.addView(((FoscamHdCameraManager) camManager).getVv(), new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
			}else{
				mv.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
				mv.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			
			setMenuCam();
		}
		// Runs for both orientations, after the layouts, so the container ends at the aspect-ratio
		// size and not at MATCH_PARENT.
		setVideoRatio();
    }

	// Lets the manager refresh the available commands each time the menu is prepared. Any
	// exception, including a null camManager, is only logged, so the menu still opens.
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		try {
			// Runs on every menu preparation, so its cost is paid each time the menu opens.
			camManager.InitCommands();
		} catch (Exception e) {
			Log.d(TAG,"onPrepareOptionsMenu Exception : "+e.getMessage());
		}
		
		return true;
	}

	private Menu menu;

	// Inflates the menu and ticks the language item that matches the default locale's language;
	// other languages leave both items unchecked.
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		if (Locale.getDefault().getLanguage().equals("en")) {
			MenuItem mi = menu.findItem(R.id.menu_language_english);
			mi.setChecked(true);
		}
		if (Locale.getDefault().getLanguage().equals("fr")) {
			MenuItem mi = menu.findItem(R.id.menu_language_french);
			mi.setChecked(true);
		}
		this.menu = menu;
		return true;
	}
	
	// Handles the overflow menu. Language items change the default locale and restart this
	// activity with its own intent so every string is loaded again. Import and multicams wait for
	// results in onActivityResult; export writes allcams under "/MyCams/".
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new RemoteViews(getPackageName(), R.layout.widget);
		new ComponentName(this, WidgetActivity.class);
		switch (item.getItemId()) {

		// The title appends the version name from the package manager, which stays null if the
		// package lookup fails.
		case R.id.menu_help:
			// help
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			String versionName = null;
			try {
			    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Help versionName not found : "+e);
				e.printStackTrace();
				
			}
			
			dialogBuilder.setTitle(getResources().getString(R.string.helpTitle)+" V"+versionName);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
			TextView textView = new TextView(this);
			textView.setText(R.string.help);
			textView.setBackgroundColor(Color.BLACK);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(12);
			textView.setPadding(5, 5, 5, 5);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			dialogBuilder.setView(textView);
			dialogBuilder.setPositiveButton(getResources().getString(R.string.helpClose),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface mDialogInterface,
								int mWhich) {
							mDialogInterface.dismiss();
						}
					});
			dialogBuilder.show();
			return true;
		case R.id.quitter:
			finish();
			return true;
		case R.id.menu_addcam:
			Intent intentMain = new Intent(this, CreateCam.class);
			startActivity(intentMain);
			return true;
		case R.id.menu_multicams:
			// The chosen cam name comes back in onActivityResult under the "CamName" extra.
			Intent intentMC = new Intent(this, MultiCams.class);
			startActivityForResult(intentMC,REQUEST_MULTICAMS);
			return true;	
		case R.id.menu_import:
			// FileChooser returns the folder and file name in the "GetPath" and "GetFileName"
			// extras.
			Intent intent1 = new Intent(this, FileChooser.class);
			startActivityForResult(intent1, REQUEST_PATH);
			return true;
		case R.id.menu_export:
			// Exports the list loaded by the last onResume, so cams changed since then are not
			// included.
			XmlFileMngt xfm = new XmlFileMngt(this);
			xfm.exportAllCams(allcams, "/MyCams/");
			Toast.makeText(
					this,
					getResources().getString(R.string.cam_exported),
					Toast.LENGTH_SHORT).show();
			return true;
		case R.id.menu_language_french:
			// The new locale applies to the base context's resources, then finish and
			// startActivity recreate the screen in that language.
			Locale locale = new Locale("fr");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			Toast.makeText(
					this,
					getResources().getString(R.string.toast_switching_language),
					Toast.LENGTH_SHORT).show();
			Intent intent = getIntent();
			finish();
			startActivity(intent);
			return true;
		case R.id.menu_language_english:
			locale = new Locale("en");
			Locale.setDefault(locale);
			config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			Toast.makeText(
					this,
					getResources().getString(R.string.toast_switching_language),
					Toast.LENGTH_SHORT).show();
			intent = getIntent();
			finish();
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	// Handles results of the two screens opened for a result; canceled results do nothing. Android
	// calls this before onResume, so the following resume reloads the cam list and shows any
	// imported cams.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The import path is the folder, File.separator and the file name. Import errors are only
		// logged after the toast has already been shown.
		if (requestCode == REQUEST_PATH) {
			if (resultCode == RESULT_OK) {
				String curDirName = data.getStringExtra("GetPath");
				String curFileName = data.getStringExtra("GetFileName");
				String fileToImport = curDirName + File.separator + curFileName;
				Toast.makeText(
						this,
						getResources().getString(R.string.choosen_xml_file)
								+ fileToImport, Toast.LENGTH_SHORT).show();
				XmlFileMngt xfm = new XmlFileMngt(this);
				try {
					xfm.importXml(curDirName, curFileName);
				} catch (Exception e) {
					Log.e(TAG, "onActivityResultException : "+e);
					e.printStackTrace();
				}
			}

		}else if (requestCode==REQUEST_MULTICAMS){
			// Only the name is set on the new Cam; set_cam_used reloads the full record from the
			// database by that name.
			if (resultCode == RESULT_OK){
				String selectedCamName = data.getStringExtra("CamName");
				Cam selectedCam = new Cam();
				selectedCam.setName(selectedCamName);

				set_cam_used(selectedCam);
			}
		}
	}

	// Adds one row for the cam at camIndex: edit icon, name, selection radio and delete icon, with
	// weights 0.2, 0.5, 0.1 and 0.2 that add up to the row's weight sum of 1.0. camIndex must
	// match the cam's position in allcams, because the handlers look cams up there by index.
	public void addCamInLayout(final Cam cam, final int camIndex) {
		// Display cams
		final TableLayout tl = (TableLayout) findViewById(R.id.listCams);
		TableRow tr = new TableRow(this);
		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int leftMargin=0;
        int topMargin=0;
        int rightMargin=0;
        int bottomMargin=2;

        tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        tr.setLayoutParams(tableRowParams);
		// Row id is camIndex + 100, so the row can be found by index.
		tr.setId(camIndex + LIST_CAMS);
		tr.setBackgroundColor(Color.WHITE);
		tr.setPadding(0, 15, 0, 15);
		tr.setMinimumHeight(20);
		float trWeightSum = (float) 1.0;
		tr.setWeightSum(trWeightSum);

		ImageView edit = new ImageView(this);
		edit.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				(float) 0.2));
		edit.setId(camIndex + EDIT_INDEX_OFFSET);
		edit.setClickable(true);
		edit.setImageDrawable(getResources().getDrawable(
				android.R.drawable.ic_menu_edit));
		
		// Reacts on ACTION_DOWN of a touch rather than on a click. Returning false leaves the
		// touch to other handlers.
		edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View cibliv, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d(TAG, "onClick: Edit camera " + camIndex);
					Intent intentMain = new Intent(MainActivity.this,
							EditCam.class);
					intentMain.putExtra("camtoedit", cam.getName());
					startActivity(intentMain);
				}
				return false;
			}
		});

		TextView tv = new TextView(this);
		tv.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				(float) 0.5));
		tv.setText(cam.getName());
		tv.setId(camIndex + NAME_INDEX_OFFSET);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setClickable(true);
		
		// Selecting a cam: streams stop, radios reset and this cam's radio shows. The detection
		// state becomes unknown and the cam is assumed reachable. Without a connection only a
		// message is shown. Otherwise the cam is applied and started as a snapshot loop, an MJPEG
		// stream or an FOSCAM_HD view.
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "onTouch: Select cam " + camIndex);
					
					// Stops the previous cam's audio, stream and FSApi session before another
					// manager is built.
					stopvv();
					razSelectedCam();
			
					// listSelectCam is filled in the order rows are added, so camIndex picks this
					// row's radio.
					ImageView seliv = listSelectCam.get(camIndex);
					seliv.setVisibility(View.VISIBLE);
					
					getActivity();
					setDetection_tag(DETECTION_UNKNOWN);
					// Reset here and read again after set_cam_used, so the value at that point
					// decides between the not-accessible message and streaming.
					camAccessible = true;

					
					// Uses allcams, which razSelectedCam has just reloaded, to name the cam in the
					// message.
					if (!isInternetOn()){
						Log.d(TAG,"No internet connection");
						String message = "Cam "+allcams.get(camIndex).getName()+" "+getString(R.string.toast_no_connection);
						setNodata(View.VISIBLE,message);
						loading_hide();
						Toast.makeText(MainActivity.this,
								getString(R.string.toast_no_connection),
								Toast.LENGTH_SHORT).show();
					}else{
						// Audio is marked off for the new cam, and the loading panel shows until a
						// stream or snapshot replaces it.
						set_cam_used(allcams.get(camIndex));
						getActivity().setAudio(false);
						loading_show();
						if (!camAccessible){
							String message = "Cam "+used_camera.getName()+" "+getString(R.string.cam_non_accessible);
							setNodata(View.VISIBLE, message);
							loading_hide();
						}else{
							String URL = "";
							MainActivity callingActivity = getActivity();
							if (!callingActivity.used_port
									.equalsIgnoreCase("")) {
								URL = used_url + ":"
										+ used_port
										+ "/videostream.cgi?user="
										+ used_login + "&pwd="
										+ used_pwd;
							}
							try {
								// In snapshot mode the old last-snapshot file is removed before
								// the loop starts, so the panel waits for a fresh image.
								if (used_autosnapshot) {
									String path = Environment
											.getExternalStorageDirectory().toString();
									File imgFile = new File(path
											+ "/MyCams/Snapshots/Snapshot_"
											+ used_cam_name + "_last.jpg");
									setRlSnapshot(View.VISIBLE);
									if (imgFile.exists()){imgFile.delete();}
									runAutoSnapshot(true);
								} else {
									// A null reader means the stream could not be opened, so the
									// loading panel is hidden and the manager's HTTP error is
									// logged.
									if (!used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name()) && camManager.getMpegCamReader()==null){
										Log.d(TAG,"Error getting cam stream : "+camManager.getHttpErrorMessage());
										loading_hide();
									}
									// Playback starts once per MjpegView; mvStarted prevents a
									// second start on the same view.
									if (!used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name()) && !mvStarted){
										getMv().startPlayback();
										mvStarted = true;
									}else if(used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name())){
										((FoscamHdCameraManager) camManager).isVVStarted();
									}
								}
							} catch (UnsupportedCamAction e) {
								Log.d(TAG, "onClick Select cam getMpegCamReader() : UnsupportedCamAction -> "+e);
								e.printStackTrace();
							} catch (UnavailableCamException e) {
								Log.d(TAG, "onClick Select cam getMpegCamReader() : UnavailableCamException -> "+e);
								e.printStackTrace();
							}
						}
					}
			}
		});

		// The radio is not clickable and starts invisible; only the selection code shows it.
		ImageView sel = new ImageView(this);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.weight = (float) 0.1;
		params.gravity = Gravity.CENTER;
		sel.setLayoutParams(params);
		sel.setId(camIndex + SEL_INDEX_OFFSET);
		sel.setClickable(false);
		sel.setVisibility(View.INVISIBLE);
		sel.setImageDrawable(getResources().getDrawable(R.drawable.radio_on));
		
		// Added in row order, which keeps listSelectCam indexes aligned with camIndex.
		listSelectCam.add(sel);
		
		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				(float) 0.2));
		iv.setId(camIndex + DELETE_INDEX_OFFSET);
		iv.setClickable(true);
		iv.setImageDrawable(getResources().getDrawable(
				android.R.drawable.ic_menu_delete));
		
		// Deletes after a confirmation dialog. On success every row is rebuilt from the database
		// and the preferred or first cam is selected. A CamRemovalException only shows a toast.
		// Returning true consumes the touch.
		iv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					final MainActivity callingActivity = getActivity();
					Log.d(TAG,
							"onClick: Delete Camera "
									+ allcams.get(camIndex).getName());
					Toast.makeText(callingActivity,
							getResources().getString(R.string.toast_remove_cam)
									+ allcams.get(camIndex).getName(),
							Toast.LENGTH_SHORT).show();

					// The Cam is captured before the dialog opens, so the dialog deletes the cam
					// that was tapped even if allcams is reloaded meanwhile.
					final Cam camToDelete = allcams.get(camIndex);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							callingActivity);
					builder.setTitle(getResources().getString(
							R.string.confirm_deletion));
					builder.setMessage(getResources().getString(
							R.string.are_you_sure));

					builder.setPositiveButton(getResources().getString(
							R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// The table is emptied before the removal, so the loop below can
							// rebuild it with new indexes.
							TableLayout tablay = (TableLayout) findViewById(R.id.listCams);
							tablay.removeAllViews();

							try {
								CamSqlLite camDb = new CamSqlLite(
										getApplicationContext());
								camDb.removeCam(camToDelete);
								Log.d(TAG, "deleting cam " + camToDelete + " OK");
								
								Toast.makeText(getApplicationContext(),
										"Cam " + camToDelete.getName() + " "+getResources().getString(R.string.toast_deleted),
										Toast.LENGTH_SHORT).show();
								
								TableLayout tlc = (TableLayout) findViewById(R.id.listCams);
								tlc.removeView((TableRow) findViewById(camIndex + LIST_CAMS));
								// refresh view for edition and deletion
								CamSqlLite csl = new CamSqlLite(
										MainActivity.this);
								// Rows are rebuilt from the reloaded list, so the remaining cams
								// get indexes 0 to size-1 and ids to match.
								allcams = csl.getAllCams();
								for (int i = 0; i < allcams.size(); i++) {
									addCamInLayout(allcams.get(i), i);
								}
								
								// If no cams are left, neither call runs and the current cam stays
								// as it was.
								if(csl.getPreferedCam()!=null){
									set_cam_used(csl.getPreferedCam());
								}else if(allcams.size()>0){
									set_cam_used(allcams.get(0));
								}
							} catch (CamRemovalException e) {
								Log.d(TAG, "deleting cam " + camToDelete + " NOK");
								Toast.makeText(
										getApplicationContext(),
										"Cam " + camToDelete.getName() + getResources().getString(R.string.toast_failed_to_delete)+" : "	+ e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

					builder.setNegativeButton(getResources().getString(
							R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				// Returned for every touch action, not only ACTION_DOWN.
				return true;
			}
		});

		tr.addView(edit);
		tr.addView(tv);
		tr.addView(sel);
		tr.addView(iv);

		tl.addView(tr);
	}

	// Returns this activity; the anonymous listeners call it to reach the outer instance.
	public MainActivity getActivity() {
		return MainActivity.this;
	}

	// Reloads allcams and hides the radio of every cam index. It expects one radio view per cam,
	// as built by setMenuCam in portrait.
	private void razSelectedCam() {
		Log.d(TAG, "razSelectedCam()");
		CamSqlLite csl = new CamSqlLite(this);
		allcams = csl.getAllCams();
		for (int i=0;i<allcams.size();i++){
			ImageView iv = (ImageView) findViewById(i+ MainActivity.SEL_INDEX_OFFSET);
			iv.setVisibility(View.INVISIBLE);
		}
		
	}

	public void init_menu() {
	}

	// Shows the 1-based position number and sends the 0-based preset index to the manager; for
	// example, button 3 sends preset 2.
	private void goto_position(int position) {
		Toast.makeText(getApplicationContext(),
				"Position "+position,
				Toast.LENGTH_SHORT).show();

		Log.d(TAG, "onClick: Go to position " + position);
		try {
			camManager.setPresetPosition(position-1);
		} catch (UnsupportedCamAction e) {
			Log.d(TAG, "Go to position " + position + " : UnsupportedCamAction - "+e);
			e.printStackTrace();
		} catch (UnavailableCamException e) {
			Log.d(TAG, "Go to position " + position + " : UnsupportedCamAction - "+e);
			e.printStackTrace();
		}
	}

	public void loading_show() {
		findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

	}

	public void loading_hide() {
		findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	}

	// Enables or disables the detection button. Disabled buttons get a grey filter, enabled ones
	// have the filter cleared.
	public void InitCdeDetection(boolean cdeDetection) {
		
		ImageView detectionState = (ImageView) findViewById(R.id.detection);
		detectionState.setEnabled(cdeDetection);
		if (cdeDetection) {
			detectionState.clearColorFilter();
		} else {
			detectionState.setColorFilter(Color.GRAY);
		}
		
	}

	// The snapshot and auto-snapshot buttons are always enabled or disabled together with the same
	// grey filter.
	public void InitCdeSnapshot(boolean cdeSnapshot) {
		
		ImageView snapshotState = (ImageView) findViewById(R.id.snapshot);
		snapshotState.setEnabled(cdeSnapshot);
		if (cdeSnapshot) {
			snapshotState.clearColorFilter();
		} else {
			snapshotState.setColorFilter(Color.GRAY);
		}
		
		ImageView autoSnapshotState = (ImageView) findViewById(R.id.auto_snap);
		autoSnapshotState.setEnabled(cdeSnapshot);
		if (cdeSnapshot) {
			autoSnapshotState.clearColorFilter();
		} else {
			autoSnapshotState.setColorFilter(Color.GRAY);
		}
	}

	// Turning presets off greys button 1, hides buttons 2 to 4 and disables all four. Turning them
	// on clears the grey filters and changes no visibility.
	public void InitCdePresetPositions(boolean cdePresetPositions) {

		ImageView preset1 = (ImageView) findViewById(R.id.goto1);
		ImageView preset2 = (ImageView) findViewById(R.id.goto2);
		ImageView preset3 = (ImageView) findViewById(R.id.goto3);
		ImageView preset4 = (ImageView) findViewById(R.id.goto4);
		
		if (cdePresetPositions){
			preset1.clearColorFilter();
			preset2.clearColorFilter();
			preset3.clearColorFilter();
			preset4.clearColorFilter();
		}else{
			preset1.setColorFilter(Color.GRAY);
			preset2.setVisibility(View.GONE);
			preset3.setVisibility(View.GONE);
			preset4.setVisibility(View.GONE);
		}

		preset1.setEnabled(cdePresetPositions);
		preset2.setEnabled(cdePresetPositions);
		preset3.setEnabled(cdePresetPositions);
		preset4.setEnabled(cdePresetPositions);
		preset1.setClickable(cdePresetPositions);
		preset2.setClickable(cdePresetPositions);
		preset3.setClickable(cdePresetPositions);
		preset4.setClickable(cdePresetPositions);
	}
	

	// Visibility and clickability of the four direction buttons move together: shown and
	// clickable, or hidden and not clickable.
	public void InitCdeDirections(boolean cdePresetDirections) {
		
		int visibility = View.GONE;
		if (cdePresetDirections){
			visibility = View.VISIBLE;
		}
		
		ImageView left = (ImageView) findViewById(R.id.buttonLeft);
		ImageView right = (ImageView) findViewById(R.id.buttonRight);
		ImageView up = (ImageView) findViewById(R.id.buttonUp);
		ImageView down = (ImageView) findViewById(R.id.buttonDown);

		left.setClickable(cdePresetDirections);
		right.setClickable(cdePresetDirections);
		up.setClickable(cdePresetDirections);
		down.setClickable(cdePresetDirections);

		left.setVisibility(visibility);
		right.setVisibility(visibility);
		up.setVisibility(visibility);
		down.setVisibility(visibility);
		
	}

	// The indoor and outdoor buttons are shown or hidden as a pair.
	public void InitCdeMode(boolean cdeMode) {
		if (cdeMode) {
			findViewById(R.id.mode_in).setVisibility(View.VISIBLE);
			findViewById(R.id.mode_out).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.mode_in).setVisibility(View.GONE);
			findViewById(R.id.mode_out).setVisibility(View.GONE);
		}
	}

	// The IR on and off buttons are shown or hidden as a pair.
	public void InitCdeInfraRed(boolean cdeInfraRed) {
		if (cdeInfraRed) {
			findViewById(R.id.ir_on).setVisibility(View.VISIBLE);
			findViewById(R.id.ir_off).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ir_on).setVisibility(View.GONE);
			findViewById(R.id.ir_off).setVisibility(View.GONE);
		}
	}
	
	// Shows or hides the audio button found in the current layout.
	public void InitAudio(boolean audio) {
		
		if (audio) {
			findViewById(R.id.audio).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.audio).setVisibility(View.GONE);
		}
	}
	


    
    // Returns the live list itself, so callers see and change the same tasks.
    public List<AsyncTask> getListMpegCamReader() {
            return listMpegCamReader;
    }

    // Appends one task; the same task added twice appears twice.
    public void setListMpegCamReader(AsyncTask at) {
    	
            listMpegCamReader.add(at);
    }

    private int cancelExistingAsyncTasks() {
            int count = 0;
            for (int i=0;i<listMpegCamReader.size();i++){
            		AsyncTask task = listMpegCamReader.get(i);
                    if (listMpegCamReader.get(i).getStatus().equals(AsyncTask.Status.RUNNING)){
                    	listMpegCamReader.get(i).cancel(true);
                            count++;
                    }
            }
            return count;
    }

	// Starts or stops the snapshot loop. The flag also shows or hides the panel. When run is true,
	// a new Handler is made, the old last snapshot is deleted and a Runnable is posted. The first
	// run comes after used_snap_refresh_rate ms, and each later one 3000 ms after the previous
	// one. For example, with a 5-second rate, snapshots are taken at 5 s, 8 s, 11 s. Passing false
	// only clears the flag, and the pending Runnable then stops reposting itself.
	public void runAutoSnapshot(boolean run){
		
		// Set before the Runnable is posted, because the Runnable checks this flag on every run.
		setUsed_autosnapshot(run);
		if (run){
			// A new Handler per call; set_cam_used removes the Runnable only from the handler
			// stored here last.
			handler =  new Handler();

			String path = Environment.getExternalStorageDirectory().toString();
			File imgFile = new File(path
					+ "/MyCams/Snapshots/Snapshot_"
					+ used_cam_name + "_last.jpg");
			// Deleting the previous file makes the first check below wait for a new snapshot
			// instead of showing an old one.
			if (imgFile.exists()){
				imgFile.delete();
			}

			// Each run takes a snapshot, then shows the last-snapshot file if it exists or a
			// waiting message if not, and reposts itself while the flag stays true.
			runAutoSnap = new Runnable()
			{
				public void run()
				{
					// Checked on every run, so setting the flag to false ends the loop after the
					// current run.
					if (used_autosnapshot == true) {
						TextView timestamp = (TextView) findViewById(R.id.timestamp);
						try {
							// If the cam stamps its own time on the image, the local timestamp
							// overlay is cleared; otherwise it shows the phone's time.
							if (!camManager.isOSDSet()){
								timestamp.setText(" "+DateFormat.format("MM/dd/yyyy kk:mm:ss", new Date())+ " ");
								timestamp.setBackgroundColor(Color.GRAY);
								timestamp.setTextColor(Color.WHITE);
							}else{
								timestamp.setText("");
							}
						// The file is checked right after this call, so the image shown may be the
						// one saved by an earlier run.
						camManager.takeSnapshot();
						String path = Environment.getExternalStorageDirectory().toString();
						File f = new File(path+"/MyCams/Snapshots/");
						f.mkdirs();
						File imgFile = new File(path
								+ "/MyCams/Snapshots/Snapshot_"
								+ used_cam_name + "_last.jpg");
						// BitmapFactory decodes the whole file on the main thread on each run.
						if (imgFile.exists()){
							loading_hide();
							getActivity().setNodata(View.GONE, "");
							getActivity().setRlSnapshot(View.VISIBLE);
							
							Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
							ImageView myImage = (ImageView) findViewById(R.id.IVsnapshot);
							myImage.setImageBitmap(myBitmap);
						}else{
							// Shown until the first snapshot file appears.
							getActivity().setNodata(View.VISIBLE, "Waiting snapshot....");
						}
						} catch (UnsupportedCamAction e) {
							Log.e(TAG, "runAutoSnapshot UnsupportedCamAction : "+e);
							e.printStackTrace();
						} catch (UnavailableCamException e) {
							Log.e(TAG, "runAutoSnapshot UnavailableCamException : "+e);
							e.printStackTrace();
						}
						// Sits outside the try, so the loop keeps running after a failed snapshot,
						// retrying every 3000 ms.
						handler.postDelayed(runAutoSnap,3000);
					}
				}
			};
			// Start the initial runnable task by posting through the handler
			handler.postDelayed(runAutoSnap,used_snap_refresh_rate);
		}
		

	}

	public boolean isUsed_autosnapshot() {
		return used_autosnapshot;
	}

	// Besides storing the flag, shows the snapshot panel when on and hides it when off.
	public void setUsed_autosnapshot(boolean used_autosnapshot) {
		this.used_autosnapshot = used_autosnapshot;
		if (!used_autosnapshot){
			findViewById(R.id.RLsnapshot).setVisibility(View.GONE);
		}else{
			findViewById(R.id.RLsnapshot).setVisibility(View.VISIBLE);
		}
	}

	// A rate of 0 is replaced by, and stored as, the 5000 ms default before it is returned.
	public int getUsed_snap_refresh_rate() {
		if (used_snap_refresh_rate==0){
			used_snap_refresh_rate=DEFAULTSNAPSHOTDELAY;
		}
		return used_snap_refresh_rate;
	}

	public void setUsed_snap_refresh_rate(int used_snap_refresh_rate) {
		this.used_snap_refresh_rate = used_snap_refresh_rate;
	}

	// Creates the Snapshots folder and the cam's subfolder if they are missing, each with an empty
	// .nomedia file. Android's media scanner skips folders holding that file, so snapshots stay
	// out of the system gallery. Creation failures are only logged.
	public void setNoMedia(Cam cam) {
		String path = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots";
		File f = new File(path);
		if (!f.exists()){
				f.mkdirs();
		}
		// Created only when absent, so repeated calls leave existing files untouched.
		File f1 = new File(path + "/.nomedia");
		if (!f1.exists()) {
			try {
				f1.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "IOException on .media creation in snapshots.");
			}
		}

		// Per-cam folder named after the cam, the same path setMenuCam creates.
		path = Environment.getExternalStorageDirectory() + "/MyCams/Snapshots/"+cam.getName();
		File f2 = new File(path);
		if (!f2.exists()){
				f2.mkdirs();
		}
		File f3 = new File(path + "/.nomedia");
		if (!f3.exists()) {
			try {
				f3.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "IOException on .media creation for cam : "+cam.getName());
			}
		}
	}

	// The icon shows the action the button will take next: the "off" image while a schedule runs.
	public void setAutosnapRunning(boolean running) {
		if (running){
			btnAutoSnap.setImageResource(R.drawable.ic_auto_snap_off);
		}else{
			btnAutoSnap.setImageResource(R.drawable.ic_auto_snap);
		}
	}
	
	// Keeps isAudioOn and the icon in step; like the auto-snap icon, the image shows the next
	// action.
	public void setAudio(boolean running) {
		
		if (running){
			isAudioOn=true;
			btnAudio.setImageResource(R.drawable.ic_audio_off);
		}else{
			isAudioOn=false;
			btnAudio.setImageResource(R.drawable.ic_audio_on);
		}
	}
	
	// Shows or hides the audio button looked up by the last initButtons call.
	public void setBtnAudio(boolean visibility) {
		
		if (!visibility){
			btnAudio.setVisibility(View.GONE);
		}else{
			btnAudio.setVisibility(View.VISIBLE);
		}
	}
	
	// Looked up by initButtons after each layout change. Because onResume calls setContentView,
	// these references are only valid after the next initButtons.
	private ImageButton btnleft;
	private ImageButton btnRight;
	private ImageButton btnUp;
	private ImageButton btnDown;
	
	private ImageButton btnDetection;
	private ImageButton btnSnap;
	private ImageButton btnPos1;
	private ImageButton btnPos2;
	private ImageButton btnPos3;
	private ImageButton btnPos4;
	private ImageButton btnGallery;
	private ImageButton btnLogs;
	private ImageButton btnAutoSnap;
	private ImageButton btnIrOn;
	private ImageButton btnIrOff;
	private ImageButton btnModeIn;
	private ImageButton btnModeOut;
	private ImageButton btnReboot;
	private ImageButton btnAudio;
	
	private boolean isAudioOn = false;
	// Looked up again on each access through getRLvv, because onResume replaces the layout.
	private RelativeLayout RLvv;
		
	// Finds CameraView in the current layout on every call, so it never returns a view from a
	// replaced layout.
	public RelativeLayout getRLvv() {
		RLvv = (RelativeLayout) findViewById(R.id.CameraView);
		return RLvv;
	}

	// Finds the loading panel in the current layout on every call.
	public RelativeLayout getRLloading() {
		rlLoading = (RelativeLayout) findViewById(R.id.loadingPanel);
		return rlLoading;
	}

	// Tears down whatever the current manager runs. Audio stops first. A HedenCameraManager stops
	// and drops mv, logs out of FSApi if logged in, and stops its async tasks. A
	// FoscamHdCameraManager stops and clears its video view, logs out user 0, and stops the view.
	// A null camManager fails both instanceof checks. CameraView is always emptied at the end.
	private void stopvv(){
		
		// Every exception from stopAudio is only logged. The icon and flag are reset either way,
		// because setAudio(false) follows the try.
		if (isAudioOn){
			try {
				Log.d(TAG, "Stopping Audio");
				camManager.stopAudio();
				isAudioOn=false;
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "stopvv : UnsupportedCamAction -> "+e);
			} catch (UnavailableCamException e) {
				Log.d(TAG, "stopvv : UnavailableCamException -> "+e);
			} catch (Exception e) {
				Log.d(TAG, "stopvv : Exception -> "+e);
			}
			setAudio(false);
		}
		
		// Also true for cams of type FOSCAM, which use this manager too.
		if (camManager instanceof HedenCameraManager){
							
			if (mv!=null){
				Log.d(TAG, "stopvv MJPEG : stopPlayback()");
				mv.stopPlayback();
				mv=null;
				mvStarted=false;
			}

			// disconnectFSApi runs only while the manager reports an FSApi login; the async tasks
			// are stopped either way.
			try {
				if (((HedenCameraManager) camManager).isFsapiLogged()){
					Log.d(TAG, "stopvv MJPEG : disconnectFSApi()");
					camManager.disconnectFSApi();
				}
				Log.d(TAG, "stopvv MJPEG : stopAllAsyncTasks()");
				camManager.stopAllAsyncTasks();
			} catch (UnsupportedCamAction e) {
				Log.d(TAG, "onPause UnsupportedCamAction : "+e);
			} catch (UnavailableCamException e) {
				Log.d(TAG, "onPause UnavailableCamException : "+e);
			}
			Log.d(TAG, "stopvv MJPEG : End");
		}
		
		// The video stream is stopped and the view cleared only if it was started, then the
		// manager is marked not started and outside the live view.
		if (camManager instanceof FoscamHdCameraManager){
			
			Log.d(TAG, "stopvv HD: check if isVVStarted() to stopVideoStream() and clearScreen()");
			if (((FoscamHdCameraManager) camManager).isVVStarted()){
				Log.d(TAG, "stopvv HD: check if getVv() not null to stopVideoStream() and clearScreen()");
				if (((FoscamHdCameraManager) camManager).getVv()!=null){
					Log.d(TAG, "stopvv HD: getVv().stopVideoStream() + getVv().clearScreen()");
					((FoscamHdCameraManager) camManager).getVv().stopVideoStream();
					// Blocks the calling thread for 500 ms between stopping the stream and
					// clearing the screen.
					SystemClock.sleep(500);
					((FoscamHdCameraManager) camManager).getVv().clearScreen();					
				}
				((FoscamHdCameraManager) camManager).setVVStarted(false);
				((FoscamHdCameraManager) camManager).setInLiveViewPage(false);
			}

			
		
		// Logs user 0 out of FSApi and records it on the manager, then waits another 500 ms on the
		// calling thread.
		if (((FoscamHdCameraManager) camManager).isFsapiLogged()){
			Log.d(TAG, "stopvv : usrLogOut()");
			FSApi.usrLogOut(0);
			((FoscamHdCameraManager) camManager).setFsapiLogged(false);
			SystemClock.sleep(500);
		}
		
		
			// The video view's stop runs whether or not it was started.
			if (((FoscamHdCameraManager) camManager).getVv()!=null){
				Log.d(TAG, "stopvv : vv.stop()");
				((FoscamHdCameraManager) camManager).getVv().stop();
			}
		}
		
		
			// Empties CameraView so the next setSpecificContentView or orientation change adds a
			// fresh view instead of stacking a second one.
			if (getRLvv()!=null){
				Log.d(TAG, "stopvv : removeAllViews()");
				if (getRLvv()!=null){
					getRLvv().removeAllViews();
				}
			}
	}
	
	// Rebuilds the menu for the current orientation. Landscape shows the vertical menu and hides
	// the cam list. Portrait shows the horizontal menu, adds one row per cam and makes sure each
	// cam's snapshot folder and .nomedia file exist. allcams must be non-null.
	private void setMenuCam(){
		// Affichage cam edition
				LinearLayout includedMenu = (LinearLayout) findViewById(R.id.included_menu);
				HorizontalScrollView portraitMenu = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		    	ScrollView landscapeMenu = (ScrollView) findViewById(R.id.verticalScrollView);
		    	ScrollView listCamsScroll = (ScrollView) findViewById(R.id.scroll);
		    	TableLayout tlc = (TableLayout) findViewById(R.id.listCams);
				// The table is cleared first, so calling this again does not add duplicate rows.
				tlc.removeAllViews();
				
		    	// In landscape no rows are built, so index-based lookups of row views return null
		    	// there.
		    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    		landscapeMenu.setVisibility(View.VISIBLE);
					portraitMenu.setVisibility(View.GONE);
					listCamsScroll.setVisibility(View.GONE);
					includedMenu.setOrientation(LinearLayout.VERTICAL);
		    	}else{
					landscapeMenu.setVisibility(View.GONE);
					portraitMenu.setVisibility(View.VISIBLE);
					includedMenu.setOrientation(LinearLayout.HORIZONTAL);
					listCamsScroll.setVisibility(View.VISIBLE);
					
					// Row indexes follow allcams order, which the row handlers rely on.
					for (int i = 0; i < allcams.size(); i++) {
						addCamInLayout(allcams.get(i), i);
						File f = new File(Environment.getExternalStorageDirectory()+"/MyCams/Snapshots/"+allcams.get(i).getName());
						if (!f.exists()){
							f.mkdirs();
						}
						
						// setNoMedia creates the cam folder as well, including the one mkdirs just
						// made.
						setNoMedia(allcams.get(i));
					}
		    	}
	}
	// Shows the radio of the row whose cam name matches used_camera, ignoring case, and hides the
	// others. It runs only outside landscape, where rows exist, and needs a non-null used_camera.
	private void setSelectedCam(){
    	if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			for (int i=0;i<allcams.size();i++){
				ImageView iv = (ImageView) findViewById(i+ MainActivity.SEL_INDEX_OFFSET);
				// Names are compared ignoring case, so two cams differing only in case would both
				// be marked.
				if (allcams.get(i).getName().equalsIgnoreCase(used_camera.getName())){
					iv.setVisibility(View.VISIBLE);
				}else{
					iv.setVisibility(View.INVISIBLE);
				}
			}
			
		}
	}
	
	// Sizes CameraViewContainer to the largest box with the videoRatio aspect that fits the
	// display. Portrait starts from the full width, landscape from the full height, and either
	// falls back to the other side if it overflows.
	public void setVideoRatio(){
		Display display = getWindowManager().getDefaultDisplay();
    	LinearLayout LLCVC = (LinearLayout) findViewById(R.id.CameraViewContainer);			
		RelativeLayout cameraView = (RelativeLayout) findViewById(R.id.CameraView);
		
		int width = -1;
    	int height = -1;
    	// For example, portrait 1080 px wide with ratio 4/3 gives height 1080 / 1.333 = 810; if
    	// that exceeded the display height, the height would be clamped and the width derived.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		width = display.getWidth();
	    	// Casting to int truncates, so sizes may be one pixel smaller than the exact ratio.
	    	height = (int) ((width/videoRatio));
	    	if (height > display.getHeight()){
	    		height = display.getHeight();
	    		width = (int) ((height*videoRatio));
	    	}
    	}else{
        	// For example, landscape 1080 px high gives width 1440. On a display narrower than
        	// 1440 px the width is clamped and the height recomputed.
        	height = display.getHeight();
	    	width = (int) ((height*videoRatio));
	    	if (width > display.getWidth()){
	    		width = display.getWidth();
	    		height = (int) ((width/videoRatio));
	    	}
    	}
    	Log.d(TAG, "setVideoRatio() - width = "+width+" height = "+height);
    	
    	// Replaces the container's layout params with fixed pixel sizes, overriding any
    	// MATCH_PARENT set before.
    	LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width,height);
    	LLCVC.setLayoutParams(parms);
	}
	
	// Looks up every control button in the current layout and makes this activity its click
	// listener. It must run after each setContentView, otherwise the fields point at views that
	// are no longer on screen.
	private void initButtons(){
		
		btnleft = (ImageButton) findViewById(R.id.buttonLeft);
    	btnRight = (ImageButton) findViewById(R.id.buttonRight);
    	btnUp = (ImageButton) findViewById(R.id.buttonUp);
    	btnDown = (ImageButton) findViewById(R.id.buttonDown);

    	btnleft.setOnClickListener(this);
    	btnRight.setOnClickListener(this);
    	btnUp.setOnClickListener(this);
    	btnDown.setOnClickListener(this);
    	
    	// Only the four direction buttons also get long-click handling; onLongClick moves them by
    	// the long step.
    	btnleft.setOnLongClickListener(this);
    	btnRight.setOnLongClickListener(this);
    	btnUp.setOnLongClickListener(this);
    	btnDown.setOnLongClickListener(this);
    	
    	btnDetection = (ImageButton) findViewById(R.id.detection);
    	btnSnap = (ImageButton) findViewById(R.id.snapshot);
    	btnPos1 = (ImageButton) findViewById(R.id.goto1);
    	btnPos2 = (ImageButton) findViewById(R.id.goto2);
    	btnPos3 = (ImageButton) findViewById(R.id.goto3);
    	btnPos4 = (ImageButton) findViewById(R.id.goto4);
    	btnGallery = (ImageButton) findViewById(R.id.gallery);
    	btnLogs = (ImageButton) findViewById(R.id.logs);	
    	btnAutoSnap = (ImageButton) findViewById(R.id.auto_snap);
    	btnIrOn = (ImageButton) findViewById(R.id.ir_on);
    	btnIrOff = (ImageButton) findViewById(R.id.ir_off);
    	btnModeIn = (ImageButton) findViewById(R.id.mode_in);
    	btnModeOut = (ImageButton) findViewById(R.id.mode_out);
    	btnReboot = (ImageButton) findViewById(R.id.reboot);
    	btnAudio = (ImageButton) findViewById(R.id.audio);
    	
    	btnDetection.setOnClickListener(this);
    	btnSnap.setOnClickListener(this);
    	btnPos1.setOnClickListener(this);
    	btnPos2.setOnClickListener(this);
    	btnPos3.setOnClickListener(this);
    	btnPos4.setOnClickListener(this);
    	btnGallery.setOnClickListener(this);
    	btnLogs.setOnClickListener(this);
    	btnAutoSnap.setOnClickListener(this);
    	btnIrOn.setOnClickListener(this);
    	btnIrOff.setOnClickListener(this);
    	btnModeIn.setOnClickListener(this);
    	btnModeOut.setOnClickListener(this);
    	btnReboot.setOnClickListener(this);
    	btnAudio.setOnClickListener(this);

	}
	
	// Prepares the video area for a cam type and wires the controls. HEDEN and FOSCAM get a new
	// MjpegView sized to the 4/3 fitting box. FOSCAM_HD only sizes the container, since its view
	// comes from FoscamHdCameraManager. An unknown type skips both and only marks the selection
	// and wires the buttons.
	private void setSpecificContentView(String camType){
		
		loading_show();
		
		// Compared with ==, which matches because selectCameraManager passes the enum constant's
		// name() string itself.
		if (camType == Cam.SupportedCamTypes.HEDEN.name() || camType == Cam.SupportedCamTypes.FOSCAM.name()){
			mv = new MjpegView(MainActivity.this);
			RelativeLayout RLmv = (RelativeLayout) findViewById(R.id.CameraView);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			getActivity().videoRatio = (float) 4/3;
			int width = display.getWidth();
			int height = (int) ((width/getActivity().videoRatio));
		
			if (height > display.getHeight()){
				height = display.getHeight();
				width = (int) ((height*getActivity().videoRatio));
			}
		
			try {
				// If adding the view fails, the method returns here, so the menu, selection marks
				// and button listeners are left as they were.
				RLmv.addView(mv, width, height);
			} catch (Exception e) {
				Log.d(TAG, "RelativeLayout RLmv Exception : "+e.getMessage());
				return;
			}
			setVideoRatio();
			setMenuCam();
		}else if (camType == Cam.SupportedCamTypes.FOSCAM_HD.name()){
			// The loading panel stays up for FOSCAM_HD until other code hides it.
			setVideoRatio();
			setMenuCam();
			
			loading_show();
		}
		
		// Runs for every type, so it needs used_camera set, which selectCameraManager guarantees.
		setSelectedCam();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Init buttons actions
		initButtons();
	}
	
	// Builds the view first and then the manager for the current cam's type, with a 4/3 ratio for
	// all three types. FOSCAM reuses HedenCameraManager. An unknown type or an InvalidCamException
	// leaves camManager as it was.
	private void selectCameraManager(){
		try {
			if (used_camera.getType().equals(Cam.SupportedCamTypes.HEDEN.name())){
				setSpecificContentView(Cam.SupportedCamTypes.HEDEN.name());
				camManager = new HedenCameraManager(used_camera, this);
				videoRatio = (float) 4/3;
			}else if (used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM.name())){
				setSpecificContentView(Cam.SupportedCamTypes.FOSCAM.name());
				// The FOSCAM type is driven by the same manager class as HEDEN.
				camManager = new HedenCameraManager(used_camera, this);
				videoRatio = (float) 4/3;
			}else if (used_camera.getType().equals(Cam.SupportedCamTypes.FOSCAM_HD.name())){
				setSpecificContentView(Cam.SupportedCamTypes.FOSCAM_HD.name());
				camManager = new FoscamHdCameraManager(used_camera, this);
				videoRatio = (float) 4/3;
			}
		} catch (InvalidCamException e) {
			// The exception is only logged, so callers go on with the previous manager or null.
			Log.d(TAG, "selectCameraManager : InvalidCamException -> "+e);
			e.printStackTrace();
		}
	}

	public boolean isCamAccessible() {
		return camAccessible;
	}

	public void setCamAccessible(boolean camAccessible) {
		this.camAccessible = camAccessible;
	}
	
	// Data received and sent by this app since boot
	public long getDataTraffic()
	{
	    // Counts the app's own bytes by uid. Where per-uid counting is unsupported, TrafficStats
	    // returns UNSUPPORTED (-1) for each value.
	    long RX = TrafficStats.getUidRxBytes(this.getApplicationInfo().uid);
	    Log.d(TAG,"Data received : " + RX);
	    long TX = TrafficStats.getUidTxBytes(this.getApplicationInfo().uid);
	    Log.d(TAG,"Data sent : " + TX);
	    Long rxTxLong = RX + TX;
	    
	    Log.d(TAG,"Total Data since boot : " + rxTxLong);
	    
	    return rxTxLong;
	}

	private void changeMenuView(){
		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
		ScrollView vsv = (ScrollView) findViewById(R.id.verticalScrollView);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hsv.setVisibility(View.GONE);
			vsv.setVisibility(View.VISIBLE);
		}else{
			hsv.setVisibility(View.VISIBLE);
			vsv.setVisibility(View.GONE);
		}
	}
	
	// Converts dp to pixels by multiplying by the screen density and rounding half up through the
	// + 0.5 and the int cast.
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / (float) 160));       
	    // For example, 411 dp at density 2.625 gives 1078.875 + 0.5 = 1079.375, which becomes
	    // 1079.
	    return (int) (dp * displayMetrics.density + 0.5);
	}
}
